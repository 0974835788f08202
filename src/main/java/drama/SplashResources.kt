package drama

import com.torlera.tianjuman.R

object SplashResources {
    val splashImage = R.drawable.splash_image
}
