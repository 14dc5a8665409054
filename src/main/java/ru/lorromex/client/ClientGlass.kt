/*
 * Gives Compose buttons a glossy glass look with moving edge reflections. CustomerLighting creates
 * one animated phase and shares it through the GlassPhase composition local. The clientGlass
 * modifier reads that phase at draw time to slide highlights along the top and bottom edges. The
 * button wrappers combine a vertical gradient background with clientGlass and a haptic click. A
 * surface outside CustomerLighting, or running with system animations off, sees a null phase and
 * draws its reflections at fixed positions.
 */
package ru.lorromex.client

import android.animation.ValueAnimator
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.dp
import ru.lorromex.ui.rememberHapticClick

// Shared reflection phase; null when system animations are turned off.
private val GlassPhase: ProvidableCompositionLocal<State<Float>?> = staticCompositionLocalOf { null }

/**
 * Wrap any subtree whose glass surfaces should share one reflection phase. The local carries the
 * State object, not its Float value, so the provided value stays the same while the animation runs
 * and the static local does not recompose the subtree on every frame.
 */
@Composable
fun CustomerLighting(content: @Composable () -> Unit) {
    val phase = if (ValueAnimator.areAnimatorsEnabled()) {
        // With Reverse repeat mode and 7000 ms, the phase sweeps 0 to 1 in seven seconds and back
        // again, a fourteen second round trip.
        rememberInfiniteTransition(label = "Свет на стекле")
            .animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(
                        durationMillis = 7_000,
                        easing = LinearEasing
                    ),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "Положение отражения"
            )
    } else {
        null
    }

    CompositionLocalProvider(GlassPhase provides phase, content = content)
}

/**
 * The modifier is composed so it can read GlassPhase.current and remember the draw lambda per call
 * site.
 */
fun Modifier.clientGlass(
    active: Boolean = false,
    shape: Shape = RoundedCornerShape(14.dp)
): Modifier = composed {
    val glassPhase = GlassPhase.current
    // The lambda is rebuilt only when shape, active or the phase State object changes.
    // drawWithCache reruns the block when the size changes, so the size-based brushes and outline
    // stay in step with the layout.
    val drawGlass = remember<CacheDrawScope.() -> DrawResult>(shape, active, glassPhase) {
        {
            // The outline is created for the current size, and every stroke below follows the
            // shape's rounded corners.
            val glassOutline = shape.createOutline(size, layoutDirection, this)
            val hotRed = Color(0xFFFF3044)
            val coldBlue = Color(0xFF3689D9)
            // Both palettes run diagonally from the top-left to the bottom-right corner. The
            // active palette is opaque red, and the inactive one is mostly translucent blue.
            val glass = if (active) {
                Brush.linearGradient(
                    0f to Color(0xFFFFB9C0),
                    0.18f to hotRed,
                    0.49f to Color(0xBBFC354D),
                    0.82f to hotRed,
                    1f to Color(0xFFFF9AAB),
                    start = Offset.Zero,
                    end = Offset(size.width, size.height)
                )
            } else {
                Brush.linearGradient(
                    0f to Color(0x996AB9E1),
                    0.18f to coldBlue.copy(alpha = 0.22f),
                    0.49f to Color(0x15132A37),
                    0.82f to coldBlue.copy(alpha = 0.38f),
                    1f to Color(0x70437897),
                    start = Offset.Zero,
                    end = Offset(size.width, size.height)
                )
            }
            // The white sheen is at 12% alpha on the top edge, drops to 2.5% by 7% of the height,
            // and is fully transparent from halfway down.
            val faceSheen = Brush.verticalGradient(
                0f to Color.White.copy(alpha = 0.12f),
                0.07f to Color.White.copy(alpha = 0.025f),
                0.50f to Color.Transparent,
                1f to Color.Transparent
            )
            // The brush spans 12% to 66% of the width, the same span as the top highlight line
            // drawn later, so the line fades out at both ends.
            val topLight = Brush.horizontalGradient(
                listOf(
                    Color.Transparent,
                    Color.White.copy(alpha = 0.94f),
                    Color.Transparent
                ),
                startX = size.width * 0.12f,
                endX = size.width * 0.66f
            )
            // The spot brushes start at x 0 because they are drawn inside a translate. The
            // gradient moves with its line instead of staying fixed to the box. On a 200 px wide
            // button the hot spot is 54 px long.
            val hotSpotWidth = size.width * 0.27f
            val hotSpot = Brush.horizontalGradient(
                listOf(
                    Color.Transparent,
                    Color(0xFFFF879D),
                    Color.White,
                    Color.Transparent
                ),
                startX = 0f,
                endX = hotSpotWidth
            )
            val coolSpotWidth = size.width * 0.21f
            val coolSpot = Brush.horizontalGradient(
                listOf(
                    Color.Transparent,
                    Color(0xFF91D7FF),
                    Color.Transparent
                ),
                startX = 0f,
                endX = coolSpotWidth
            )
            // At a density of 2.5, the 0.8 dp hairline is 2 px, so the three rim strokes are 12, 4
            // and 2 px wide.
            val hairline = 0.8.dp.toPx()

            // Content is drawn first, including the background modifier chained after clientGlass,
            // so every layer below paints over the gradient and the button label.
            onDrawWithContent {
                drawContent()
                drawOutline(outline = glassOutline, brush = faceSheen)
                // The three strokes stack a wide faint halo, a half-strength band and a sharp rim.
                // Strokes are centred on the outline, so half of each width falls outside the
                // bounds. The shadow uses clip = false, which leaves that outer half visible.
                drawOutline(
                    outline = glassOutline,
                    brush = glass,
                    alpha = if (active) 0.16f else 0.045f,
                    style = Stroke(width = hairline * 6f)
                )
                drawOutline(
                    outline = glassOutline,
                    brush = glass,
                    alpha = 0.45f,
                    style = Stroke(width = hairline * 2f)
                )
                drawOutline(
                    outline = glassOutline,
                    brush = glass,
                    style = Stroke(width = hairline)
                )
                drawLine(
                    brush = topLight,
                    start = Offset(size.width * 0.12f, hairline),
                    end = Offset(size.width * 0.66f, hairline),
                    strokeWidth = hairline
                )

                // The elvis operator applies only inside the active branch. An active surface
                // follows the animated phase, or sits at 0.46 when no phase is provided. An
                // inactive surface always uses 0.33. Reading the State here, in the draw lambda,
                // means each animation frame only redraws.
                val reflectionProgress = if (active) glassPhase?.value ?: 0.46f else 0.33f
                // The top spot starts between 9% and 62% of the width. On a 200 px button at phase
                // 0.5, it starts at 200 × (0.09 + 0.265) = 71 px and ends 54 px later.
                val reflectionStart = size.width * (0.09f + reflectionProgress * 0.53f)
                translate(left = reflectionStart) {
                    drawLine(
                        brush = hotSpot,
                        start = Offset(0f, hairline),
                        end = Offset(hotSpotWidth, hairline),
                        strokeWidth = hairline * 4f,
                        alpha = if (active) 0.62f else 0.08f
                    )
                    drawLine(
                        brush = hotSpot,
                        start = Offset(0f, hairline),
                        end = Offset(hotSpotWidth, hairline),
                        strokeWidth = hairline
                    )
                }

                // The bottom reflection moves against the top one, from 66% of the width at phase
                // 0 to 23% at phase 1. The line is 25% wide. The inactive coolSpot brush covers
                // only 21%, so the last 4% clamps to its transparent end colour.
                val bottomReflectionStart = size.width * (0.66f - reflectionProgress * 0.43f)
                translate(left = bottomReflectionStart) {
                    drawLine(
                        brush = if (active) hotSpot else coolSpot,
                        start = Offset(0f, size.height - hairline),
                        end = Offset(size.width * 0.25f, size.height - hairline),
                        strokeWidth = hairline,
                        alpha = 0.85f
                    )
                }
            }
        }
    }
    // The shadow comes before drawWithCache in the chain, so it is drawn beneath the glass layers.
    // Active surfaces get a deeper shadow with a red spot colour.
    shadow(
        elevation = if (active) 9.dp else 4.dp,
        shape = shape,
        clip = false,
        ambientColor = Color.Black,
        spotColor = if (active) Color(0xFFAD1027) else Color.Black
    ).drawWithCache(drawGlass)
}

/**
 * The Material container is transparent and elevation is null, so only the gradient background and
 * the glass shadow show, with no second Material fill or shadow.
 */
@Composable
fun CustomerGlassButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(14.dp),
    active: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit
) {
    // The vertical gradient depends on state: disabled gives two dark stops, active gives four red
    // stops, and inactive gives four dark blue stops.
    val background = if (!enabled) {
        listOf(Color(0xFF131920), Color(0xFF090D11))
    } else if (active) {
        listOf(
            Color(0xFFDF2638),
            Color(0xFF660813),
            Color(0xFF330107),
            Color(0xFF990B1A)
        )
    } else {
        listOf(
            Color(0xFF122330),
            Color(0xFF080E14),
            Color(0xFF030608),
            Color(0xFF0D202B)
        )
    }
    // A disabled button skips clientGlass entirely, so it has no rim, reflections or shadow, only
    // the flat dark gradient.
    val glassModifier = if (enabled) modifier.clientGlass(active, shape) else modifier

    // The click handler is passed through rememberHapticClick rather than used directly.
    Button(
        onClick = rememberHapticClick(onClick),
        modifier = glassModifier.background(
            brush = Brush.verticalGradient(background),
            shape = shape
        ),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = Color.White,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = Color(0xFF87939D)
        ),
        elevation = null,
        contentPadding = contentPadding,
        content = content
    )
}

/**
 * This is the inactive blue variant of CustomerGlassButton with the default Material content
 * padding.
 */
@Composable
fun CustomerGlassOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(14.dp),
    content: @Composable RowScope.() -> Unit
) {
    CustomerGlassButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        active = false,
        content = content
    )
}

/**
 * This is the inactive variant with tighter 9 dp corners and the smaller text-button padding.
 */
@Composable
fun CustomerGlassTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    content: @Composable RowScope.() -> Unit
) {
    CustomerGlassButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(9.dp),
        active = false,
        contentPadding = contentPadding,
        content = content
    )
}

/**
 * No glass is drawn here. It is a standard IconButton whose click goes through
 * rememberHapticClick.
 */
@Composable
fun CustomerGlassIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit
) {
    IconButton(
        onClick = rememberHapticClick(onClick),
        modifier = modifier,
        enabled = enabled,
        content = content
    )
}
