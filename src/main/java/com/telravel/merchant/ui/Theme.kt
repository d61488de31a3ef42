/*
 * Defines fixed semantic colors, corner radii, page padding, a typography scale and light and dark
 * Material 3 color schemes. MerchantTheme then picks a scheme from the system dark setting and
 * passes it, with the typography, to MaterialTheme. The top-level colors never change between
 * modes. Only values read through MaterialTheme.colorScheme follow dark mode. Every text style is
 * built by jb from plain integers, so JbTypography reads as one table of sizes.
 */
package com.telravel.merchant.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 设计令牌：语义色 · 圆角 卡18/块12 · 页边距 · 字体排版 · 明暗配色。
 * 字体先用系统 sans。
 */

// ── 语义色（色彩恒定、不随系统主题换） ──
val Brand: Color = Color(0xFF1D4E6F)      // 主色
val BrandDeep: Color = Color(0xFF163E59)
val BrandLight: Color = Color(0xFFE7EEF4) // 选中底
val Ink: Color = Color(0xFF12181C)        // 字：微蓝暗中性（勿纯黑）
val InkSoft: Color = Color(0xFF56636B)    // 次字
val InkFaint: Color = Color(0xFF9AA6AD)   // 三级字
val PageBg: Color = Color(0xFFF3F5F7)     // 页面底
val Line: Color = Color(0xFFE2E7EB)       // outline 边线
val Sunken: Color = Color(0xFFEDF1F4)     // 下沉底
/**
 * Credit and Debit appear in neither scheme, so money colors look the same in light and dark mode.
 */
val Credit: Color = Color(0xFFB3352A)     // 收入色
val Debit: Color = Color(0xFF1F6B45)      // 支出色
val Warn: Color = Color(0xFFB4711F)       // 警示文字（暖橙）
val WarnBg: Color = Color(0xFFFDF3E3)

// ── 形（卡 18 / 块 12） ──
val RadiusCard = 18.dp
val RadiusBlock = 12.dp
/**
 * CardRadius holds the same value as RadiusCard, so changing RadiusCard moves both.
 */
val CardRadius = RadiusCard
val PagePad = 16.dp

// ── 字体（当前用系统 sans） ──
private val Sans = FontFamily.Default
/**
 * sp and lh are whole sp values, and tracking is fractional sp letter spacing. For example, jb(26,
 * 34, FontWeight.Medium, -0.3) gives 26sp text on 34sp lines, with letters 0.3sp closer together.
 * Body and label styles rely on the Normal weight and zero tracking defaults.
 */
private fun jb(sp: Int, lh: Int, weight: FontWeight = FontWeight.Normal, tracking: Double = 0.0) =
    TextStyle(
        fontSize = sp.sp,
        fontWeight = weight,
        fontFamily = Sans,
        letterSpacing = tracking.sp,
        lineHeight = lh.sp,
    )

/**
 * Only these eleven roles are set here. Every other Typography role keeps the constructor's
 * default style.
 */
private val JbTypography = Typography(
    displaySmall = jb(26, 34, FontWeight.Medium, -0.3),
    headlineSmall = jb(22, 30, FontWeight.Medium, -0.2),
    titleLarge = jb(18, 26, FontWeight.Medium),
    titleMedium = jb(15, 22, FontWeight.Medium),
    titleSmall = jb(14, 20, FontWeight.Medium),
    bodyLarge = jb(15, 23),
    bodyMedium = jb(13, 20),
    bodySmall = jb(12, 18),
    labelLarge = jb(13, 18, FontWeight.Medium),
    labelMedium = jb(12, 16),
    labelSmall = jb(11, 15),
)

/**
 * Container on-colors reuse Brand over BrandLight. Outline uses InkSoft while outlineVariant uses
 * Line, and any role not listed keeps lightColorScheme's default.
 */
private val light: ColorScheme = lightColorScheme(
    primary = Brand,
    onPrimary = Color.White,
    primaryContainer = BrandLight,
    onPrimaryContainer = Brand,
    secondaryContainer = BrandLight,
    onSecondaryContainer = Brand,
    background = PageBg,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = Sunken,
    onSurfaceVariant = InkSoft,
    error = Color(0xFFC0392B),
    errorContainer = Color(0xFFFBE9E7),
    onErrorContainer = Color(0xFF8C2318),
    outline = InkSoft,
    outlineVariant = Line,
)

// 深色配色
private val dark: ColorScheme = darkColorScheme(
    primary = Color(0xFF7FB6D8),
    onPrimary = Color(0xFF0A1E2B),
    primaryContainer = Color(0xFF1B3A4E),
    onPrimaryContainer = Color(0xFFD6E9F6),
    secondaryContainer = Color(0xFF1D3341),
    onSecondaryContainer = Color(0xFFA9CEE6),
    background = Color(0xFF0D1418),
    onBackground = Color(0xFFE9EEF1),
    surface = Color(0xFF151E23),
    onSurface = Color(0xFFE9EEF1),
    surfaceVariant = Color(0xFF202B31),
    onSurfaceVariant = Color(0xFFB2BEC4),
    error = Color(0xFFE8776A),
    errorContainer = Color(0xFF4A1F1B),
    onErrorContainer = Color(0xFFFFDAD4),
    outline = Color(0xFF93A0A7),
    outlineVariant = Color(0xFF2A353B),
)

/** 主题：跟随系统明暗。 */
@Composable
fun MerchantTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a system mode change recomposes with the
    // other scheme. The app has no override of its own.
    val scheme = if (isSystemInDarkTheme()) dark else light
    // No shapes are passed, so Material's default shapes apply, and callers must apply RadiusCard
    // and RadiusBlock themselves.
    MaterialTheme(
        colorScheme = scheme,
        typography = JbTypography,
        content = content,
    )
}
