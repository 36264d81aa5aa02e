/*
 * Builds a Material 3 theme for Compose from a fixed palette: one light color scheme, one dark
 * color scheme and one typography set. ZetrTheme picks a scheme from its darkTheme flag and wraps
 * the caller's content in MaterialTheme, so composables inside it read these colors and text
 * styles through MaterialTheme. The palette values are private and reach callers only through the
 * two schemes.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each color is a packed ARGB value, and the leading FF makes it fully opaque. Plain names mostly
 * feed the light scheme and the Dark or Deep variants feed the dark one, while ZetrWhite, ZetrInk
 * and ZetrIvory appear in both.
 */
private val ZetrCobalt = Color(0xFF1F4D8C)
private val ZetrCobaltContainer = Color(0xFFD7E4FF)
private val ZetrCobaltDark = Color(0xFF5477B7)
private val ZetrCobaltDeep = Color(0xFF0F2F57)
private val ZetrMint = Color(0xFF17796C)
private val ZetrMintDark = Color(0xFF7ED8CA)
private val ZetrMintDeep = Color(0xFF0D473F)
private val ZetrGold = Color(0xFFC88A22)
private val ZetrGoldContainer = Color(0xFFFFE5B5)
private val ZetrGoldDark = Color(0xFFFFC971)
private val ZetrGoldDeep = Color(0xFF6C480A)
private val ZetrIvory = Color(0xFFF6F1E8)
private val ZetrWhite = Color(0xFFFFFFFF)
private val ZetrMist = Color(0xFFE4EBEF)
private val ZetrInk = Color(0xFF14202B)
private val ZetrSlate = Color(0xFF566271)
private val ZetrHint = Color(0xFF8A929C)
private val ZetrOutline = Color(0xFF788697)

/**
 * These night tones are used only by the dark scheme, for its background, surfaces, hint text and
 * outline.
 */
private val ZetrNight = Color(0xFF0E1620)
private val ZetrNightSurface = Color(0xFF15212B)
private val ZetrNightVariant = Color(0xFF223240)
private val ZetrHintDark = Color(0xFF6B7C8D)
private val ZetrOutlineDark = Color(0xFF8B9CAF)

/**
 * Roles not named here, such as error, inverse and scrim colors, keep the Material 3 light
 * defaults that lightColorScheme supplies.
 */
private val ZetrLightColorScheme = lightColorScheme(
    primary = ZetrCobalt,
    onPrimary = ZetrWhite,
    primaryContainer = ZetrCobaltContainer,
    onPrimaryContainer = ZetrInk,
    secondary = ZetrMint,
    onSecondary = ZetrWhite,
    secondaryContainer = ZetrMist,
    onSecondaryContainer = ZetrInk,
    tertiary = ZetrGold,
    onTertiary = ZetrInk,
    tertiaryContainer = ZetrGoldContainer,
    onTertiaryContainer = ZetrInk,
    background = ZetrIvory,
    onBackground = ZetrInk,
    surface = ZetrWhite,
    onSurface = ZetrInk,
    surfaceVariant = ZetrMist,
    onSurfaceVariant = ZetrHint,
    outline = ZetrOutline,
)

/**
 * Mirrors the light scheme's roles: containers take the deep tones with ivory text on them, and
 * unnamed roles fall back to darkColorScheme defaults.
 */
private val ZetrDarkColorScheme = darkColorScheme(
    primary = ZetrCobaltDark,
    onPrimary = ZetrWhite,
    primaryContainer = ZetrCobaltDeep,
    onPrimaryContainer = ZetrIvory,
    secondary = ZetrMintDark,
    onSecondary = ZetrInk,
    secondaryContainer = ZetrMintDeep,
    onSecondaryContainer = ZetrIvory,
    tertiary = ZetrGoldDark,
    onTertiary = ZetrInk,
    tertiaryContainer = ZetrGoldDeep,
    onTertiaryContainer = ZetrIvory,
    background = ZetrNight,
    onBackground = ZetrIvory,
    surface = ZetrNightSurface,
    onSurface = ZetrIvory,
    surfaceVariant = ZetrNightVariant,
    onSurfaceVariant = ZetrHintDark,
    outline = ZetrOutlineDark,
)

/**
 * Only six styles are set, so any other style, such as bodySmall or labelSmall, keeps its Material
 * default. Headlines use serif, titles and body text use sans serif, and labelLarge uses
 * monospace.
 */
private val ZetrTypography = Typography(
    headlineLarge = TextStyle(
        fontFamily = FontFamily.Serif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 36.sp,
        letterSpacing = (-0.3).sp,
        lineHeight = 40.sp,
    ),
    headlineMedium = TextStyle(
        fontFamily = FontFamily.Serif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 28.sp,
        lineHeight = 32.sp,
    ),
    titleLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 20.sp,
        lineHeight = 24.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 17.sp,
        lineHeight = 24.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 21.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        letterSpacing = 0.4.sp,
        lineHeight = 16.sp,
    ),
)

/**
 * darkTheme defaults to false, so content is light unless the caller passes a value. For example,
 * a caller can pass isSystemInDarkTheme() to follow the device setting.
 */
@Composable
fun ZetrTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) ZetrDarkColorScheme else ZetrLightColorScheme,
        typography = ZetrTypography,
        content = content,
    )
}
