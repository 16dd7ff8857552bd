/*
 * The rendering helpers of LiquidGlassBackdropView and GlassBackdropRecording (API 33+): render
 * nodes, the AGSL lens shader with its uniforms, the render effects applied to the backdrop node,
 * and broadcast registration.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * The three-argument call marks the receiver not exported, so other apps cannot send to it; before
 * API 33 that flag does not exist and the two-argument form is used.
 */
object ReceiverCompat {
  fun register(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      context.registerReceiver(receiver, filter)
    }
  }
}

@RequiresApi(29)
object RenderNodeApi {
  /**
   * The name is only a debugging label for the node.
   */
  fun create(): RenderNode = RenderNode("LiquidGlass")

  /** Places the node at the origin with the given size. */
  fun setSize(node: RenderNode, width: Int, height: Int) {
    // The position's left and top are both 0, so the node's bounds run from (0, 0) to (width,
    // height).
    node.setPosition(0, 0, width, height)
  }
}

/**
 * Both aliases point at RenderNodeApi, so either name reaches create and setSize.
 */
typealias RenderNodeFactory = RenderNodeApi
typealias RenderNodeBounds = RenderNodeApi

@RequiresApi(31)
object RenderEffectCompat {
  /**
   * Passing null removes any effect the node held.
   */
  fun clearEffect(node: RenderNode) {
    node.setRenderEffect(null)
  }

  fun setShaderEffect(node: RenderNode, effect: RenderEffect) {
    node.setRenderEffect(effect)
  }

  /**
   * Like setShaderEffect, this replaces whatever effect the node held.
   */
  fun setChainedEffect(node: RenderNode, effect: RenderEffect) {
    node.setRenderEffect(effect)
  }

  /**
   * CLAMP extends the edge pixels past the bounds, so blur near the edges does not pull in
   * transparent black.
   */
  fun createBlur(radiusX: Float, radiusY: Float): RenderEffect =
    RenderEffect.createBlurEffect(radiusX, radiusY, Shader.TileMode.CLAMP)
}

/**
 * The lens shader: samples the backdrop through a rounded-rectangle lens that bends and splits
 * light near its rim, shades the status bar, fades the edge and mixes in the tint.
 */
@RequiresApi(33)
object ShaderCompat {
  /**
   * This must match both the `uniform shader` name in SOURCE and the child name passed to
   * createRuntimeShaderEffect, which binds the node's own content to it.
   */
  const val BACKDROP = "backdrop"

  /**
   * edge is the signed distance inside the view's rounded box, positive inside; rim falls from 1
   * at the border to 0 at lens.z pixels in. Sampling is pulled toward the centre by
   * rim²·lens.x·depth. For example, with depth 20 and a pixel 5 px inside, rim = 0.75; with bend
   * 0.5 it shifts 0.75²·0.5·20 ≈ 5.6 px. Red and blue are sampled split horizontally by
   * min(rim·lens.y·depth, maxDispersion). The final multiply by clamp(edge + 0.5) gives a
   * one-pixel antialiased border.
   */
  const val SOURCE = """
uniform shader backdrop;
uniform float2 resolution;
uniform float cropPadding;
uniform float tintStrength;
uniform float bevelTintRetention;
uniform float statusBarShadeEnd;
uniform float edgeDirection;
uniform float edgeFadeStart;
uniform float edgeRefraction;
uniform float cornerRadius;
uniform float4 lens;
uniform float3 lensExtra;
uniform float4 touchLight;
uniform float4 lensRect;
uniform float4 lensStyle;
uniform float4 opticsColor;
uniform float4 tintColor;
uniform float maxDispersion;
uniform float4 rimColor;

float roundedBox(float2 p, float2 half, float r) {
  float2 q = abs(p) - half + r;
  return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
}

half4 main(float2 coord) {
  float2 center = resolution * 0.5;
  float edge = -roundedBox(coord - center, center, cornerRadius);
  float depth = max(lens.z, 1.0);
  float rim = 1.0 - clamp(edge / depth, 0.0, 1.0);
  float2 dir = normalize(coord - center + 0.001);
  float2 bend = dir * rim * rim * lens.x * depth;
  float dispersion = min(rim * lens.y * depth, maxDispersion);
  float inLens = 1.0 - smoothstep(0.0, lensStyle.x, roundedBox(coord - lensRect.xy, lensRect.zw, lensStyle.x));
  float2 sample = center + (coord - center) / max(lens.w + inLens * lensStyle.z * lensStyle.y, 0.01) - bend;
  float fade = edgeFadeStart > 0.0 ? smoothstep(edgeFadeStart, 1.0, coord.y / resolution.y) : 0.0;
  sample.y -= fade * edgeRefraction * edgeDirection;
  float2 p = sample + cropPadding;
  half4 color = half4(backdrop.eval(p + float2(dispersion, 0.0)).r, backdrop.eval(p).g,
      backdrop.eval(p - float2(dispersion, 0.0)).b, 1.0);
  float luma = dot(color.rgb, half3(0.299, 0.587, 0.114));
  color.rgb = mix(half3(luma), color.rgb, opticsColor.x) * opticsColor.y;
  color.rgb *= 1.0 - lensExtra.x * rim * 0.5;
  color.rgb += lensExtra.y * rim * rim * 0.25;
  color.rgb = mix(color.rgb, half3(1.0), lensExtra.z * 0.5);
  float tint = tintColor.a * tintStrength * mix(1.0, bevelTintRetention, rim);
  color.rgb = mix(color.rgb, tintColor.rgb, tint);
  float shade = statusBarShadeEnd > 0.0 ? 1.0 - clamp(coord.y / statusBarShadeEnd, 0.0, 1.0) : 0.0;
  color.rgb *= 1.0 - shade * 0.3;
  float light = touchLight.w * (1.0 - smoothstep(0.0, touchLight.z, distance(coord, touchLight.xy)));
  color.rgb += light * 0.3;
  float rimLine = 1.0 - smoothstep(0.0, max(opticsColor.w, 1.0), edge);
  color.rgb = mix(color.rgb, rimColor.rgb, rimLine * rimColor.a) + rimLine * opticsColor.z * 0.2;
  color.rgb += inLens * lensStyle.y * 0.05 * (1.0 - smoothstep(0.0, lensStyle.w, -roundedBox(coord - lensRect.xy, lensRect.zw, lensStyle.x)));
  return color * clamp(edge + 0.5, 0.0, 1.0);
}
"""

  @Volatile var source: String? = null
    private set

  /** Makes the shader source ready; creating a shader before this fails. */
  fun prepare() {
    source = SOURCE
  }

  /**
   * checkNotNull throws an IllegalStateException with this message when prepare has not run.
   */
  fun createShader(): RuntimeShader = RuntimeShader(checkNotNull(source) { "Shader not prepared." })

  fun createEffect(shader: RuntimeShader): RenderEffect = RenderEffect.createRuntimeShaderEffect(shader, BACKDROP)

  /**
   * The shader takes half of this as the centre and as the half-size of the outer rounded box.
   */
  fun setResolution(shader: RuntimeShader, width: Float, height: Float) = shader.setFloatUniform("resolution", width, height)
  /**
   * The padding is added to every sample coordinate before the backdrop is read.
   */
  fun setCropPadding(shader: RuntimeShader, padding: Int) = shader.setFloatUniform("cropPadding", padding.toFloat())
  fun setTintStrength(shader: RuntimeShader, value: Float) = shader.setFloatUniform("tintStrength", value)
  fun setBevelTintRetention(shader: RuntimeShader, value: Float) = shader.setFloatUniform("bevelTintRetention", value)
  /**
   * Darkening reaches 30% at the top and fades to none at this y; a value of 0 turns the shade
   * off.
   */
  fun setStatusBarShadeEnd(shader: RuntimeShader, value: Float) = shader.setFloatUniform("statusBarShadeEnd", value)
  fun setEdgeDirection(shader: RuntimeShader, value: Float) = shader.setFloatUniform("edgeDirection", value)
  /**
   * A fraction of the height where the vertical edge shift begins; 0 turns it off.
   */
  fun setEdgeFadeStart(shader: RuntimeShader, value: Float) = shader.setFloatUniform("edgeFadeStart", value)
  /**
   * The sample y is shifted by fade · edgeRefraction · edgeDirection, so the sign of the direction
   * picks up or down.
   */
  fun setEdgeRefraction(shader: RuntimeShader, value: Float) = shader.setFloatUniform("edgeRefraction", value)
  /**
   * Radius of the outer rounded box that edge and rim are measured from.
   */
  fun setCornerRadius(shader: RuntimeShader, value: Float) = shader.setFloatUniform("cornerRadius", value)
  /**
   * depth is raised to at least 1 in the shader, and the zoom divisor is floored at 0.01.
   */
  fun setLens(shader: RuntimeShader, bend: Float, split: Float, depth: Float, zoom: Float) =
    shader.setFloatUniform("lens", bend, split, depth, zoom)
}

@RequiresApi(33)
object UniformCompat {
  /**
   * innerShading darkens by up to half at the rim, caustics adds rim²·0.25, and frost mixes toward
   * white by half its value.
   */
  fun setLensExtra(shader: RuntimeShader, innerShading: Float, caustics: Float, frost: Float) =
    shader.setFloatUniform("lensExtra", innerShading, caustics, frost)
  /**
   * Brightness of up to 0.3·strength at (x, y), fading to none at the given radius.
   */
  fun setTouchLight(shader: RuntimeShader, x: Float, y: Float, radius: Float, strength: Float) =
    shader.setFloatUniform("touchLight", x, y, radius, strength)
  /**
   * The centre and half-size of the inner lens rectangle that inLens masks in the shader.
   */
  fun setLensRect(shader: RuntimeShader, cx: Float, cy: Float, halfWidth: Float, halfHeight: Float) =
    shader.setFloatUniform("lensRect", cx, cy, halfWidth, halfHeight)
  /**
   * radius rounds the rectangle and softens its edge; activeMix scales both the magnify term and
   * the highlight; bevel is the width of that highlight.
   */
  fun setLensStyle(shader: RuntimeShader, radius: Float, activeMix: Float, magnify: Float, bevel: Float) =
    shader.setFloatUniform("lensStyle", radius, activeMix, magnify, bevel)
  /**
   * saturation mixes from grey to full colour; gain multiplies the result; rimWidth, floored at 1,
   * is the width of the rim line, and rimShine brightens it.
   */
  fun setOpticsColor(shader: RuntimeShader, saturation: Float, gain: Float, rimShine: Float, rimWidth: Float) =
    shader.setFloatUniform("opticsColor", saturation, gain, rimShine, rimWidth)
  /**
   * Caps the red/blue split in pixels, however large the split term grows.
   */
  fun setMaxDispersion(shader: RuntimeShader, value: Float) = shader.setFloatUniform("maxDispersion", value)
}
