package com.example

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.ui.theme.neonAccent
import com.example.ui.theme.pureWhite

@Composable
fun WelcomeScreen() {
    // One transition drives all three values. Scale and alpha share duration and easing, so they
    // peak together every 3000 ms. Rotation takes 5000 ms per round trip, so all three line up
    // again only every 15000 ms.
    val infiniteTransition = rememberInfiniteTransition(label = "welcome_logo")

    // Scale pulses between 0.85F and 1.15F
    val scale by infiniteTransition.animateFloat(
        initialValue = 0.85F,
        targetValue = 1.15F,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "logo_scale"
    )

    // Fade effect using transparency (0.7f to 1.0f)
    val alpha by infiniteTransition.animateFloat(
        initialValue = 0.7F,
        targetValue = 1.0F,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "logo_alpha"
    )

    // Subtle rotation back and forth between -8 and 8 degrees
    val rotation by infiniteTransition.animateFloat(
        initialValue = -8F,
        targetValue = 8F,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2500, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "logo_rotation"
    )

    // Testing code finds this screen by the "welcome_screen" tag, so renaming it breaks those
    // lookups.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.9F))
            .testTag("welcome_screen"),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The graphicsLayer transforms do not change layout size. At scale 1.15 the 240 dp
            // logo draws at 276 dp but still takes 240 dp, so it can spill over the spacer below.
            Image(
                painter = painterResource(id = R.drawable.ic_launcher_foreground),
                contentDescription = "App Logo",
                modifier = Modifier
                    .size(240.dp)
                    .graphicsLayer {
                        // Reading the animated values inside the layer block means each frame
                        // updates only the layer, without recomposing this screen.
                        scaleX = scale
                        scaleY = scale
                        // The local alpha hides the layer property, so this. is needed to set the
                        // layer's alpha.
                        this.alpha = alpha
                        rotationZ = rotation
                    }
            )

            Spacer(modifier = Modifier.height(24.dp))

            Text(
                text = "MOL-LIVE",
                modifier = Modifier.graphicsLayer {
                    // The title fades in step with the logo because it reads the same alpha.
                    this.alpha = alpha
                },
                color = neonAccent,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 5.sp
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "Ultimate IPTV Streaming Engine",
                color = pureWhite.copy(alpha = 0.6F),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 1.5.sp
            )
        }
    }
}
