/*
 * Resolves a map-marker style from a JSON object layered on an optional parent style, and draws
 * the pin icon. The constructor first merges the parent's override keys with the keys of this
 * style's "override" object. It then resolves each color and flag against defaults taken from the
 * parent. A key in that override set normally keeps its default. Any other value is read from
 * "override" if the key is listed there, or from "branding" if not, and falls back to the default.
 * Color strings go through ColorParser, and the pin is drawn in checkInColor and cached on first
 * request.
 */
package com.talratia.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import app.common.ColorParser;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class MarkerStyle {

  public enum TextOption {
    NORMAL, LOWERCASE
  }

  interface Predicate<T> {
    boolean test(T value);
  }

  interface Resolver<T, U, V> {
    V resolve(T key, U defaultValue);
  }

  interface Lookup<T, V> {
    V lookup(T key);
  }

  /**
   * Multiplies each RGB channel and rounds, keeping alpha. With 0.6 a channel of 200 becomes 120,
   * and factors above 1 are capped at 255.
   */
  public static int darken(int color, float modifier) {
    int alpha = Color.alpha(color);
    int red = Math.round(Color.red(color) * modifier);
    int green = Math.round(Color.green(color) * modifier);
    int blue = Math.round(Color.blue(color) * modifier);
    return Color.argb(
      alpha,
      Math.min(red, 255),
      Math.min(green, 255),
      Math.min(blue, 255)
    );
  }

  /**
   * Tests membership in the given set, which is captured, not copied.
   */
  public static Predicate<String> keySetFilter(final Set<String> overrides) {
    return new Predicate<String>() {
      @Override
      public boolean test(String key) {
        return overrides.contains(key);
      }
    };
  }

  /**
   * Only keys are read here, not values. With no override object, a child returns the parent's set
   * itself and a root returns the immutable empty set. Otherwise parent {closed} plus override
   * {primary} gives a new set {closed, primary}.
   */
  public static Set<String> mergeOverrides(JSONObject style, MarkerStyle parent) {
    JSONObject overrides = style.optJSONObject("override");
    Set<String> set;
    if (parent == null) {
      if (overrides == null) return Collections.emptySet();
      set = new HashSet<>(overrides.length());
    } else {
      if (overrides == null) return parent.overrides;
      set = new HashSet<>(parent.overrides);
    }
    Iterator<String> keys = overrides.keys();
    while (keys.hasNext()) {
      set.add(keys.next());
    }
    return set;
  }

  /**
   * Reads the top-level keys of style and ignores the predicate. A null style or an absent key
   * gives null.
   */
  public static Lookup<String, String> overrideLookup(
      final Predicate<String> isInOverrides,
      final JSONObject style)
  {
    return new Lookup<String, String>() {
      @Override
      public String lookup(String key) {
        return style != null ? style.optString(key, null) : null;
      }
    };
  }

  public static Lookup<String, String> brandingLookup(
      final Predicate<String> isInOverrides,
      final JSONObject style)
  {
    return new Lookup<String, String>() {
      @Override
      public String lookup(String key) {
        // style must be non-null. Keys in the override set are read from the "override" object,
        // and all others from "branding".
        JSONObject obj = isInOverrides.test(key) ? style.optJSONObject("override") : style.optJSONObject("branding");
        return obj != null ? obj.optString(key, null) : null;
      }
    };
  }

  public static Resolver<String, String, String> resolveString(
      final Predicate<String> isInOverrides,
      final Lookup<String, String> lookup)
  {
    return new Resolver<String, String, String>() {
      @Override
      public String resolve(String key, String defaultValue) {
        // An override key keeps a non-null default without any lookup, but a null default still
        // falls through to the lookup.
        if (isInOverrides.test(key) && defaultValue != null) return defaultValue;
        String val = lookup.lookup(key);
        return val != null ? val : defaultValue;
      }
    };
  }

  public static Resolver<String, Boolean, Boolean> resolveBoolean(
      final Predicate<String> isInOverrides,
      final Lookup<String, String> lookup)
  {
    return new Resolver<String, Boolean, Boolean>() {
      @Override
      public Boolean resolve(String key, Boolean defaultValue) {
        // Unlike the other resolvers, an override key returns the default even when it is null.
        // Only the exact string "true" gives true, so "TRUE" gives false.
        if (isInOverrides.test(key)) return defaultValue;
        String val = lookup.lookup(key);
        return val == null ? defaultValue : "true".equals(val);
      }
    };
  }

  private static Resolver<String, Integer, Integer> resolveInteger(
      final Predicate<String> isInOverrides,
      final Lookup<String, String> lookup)
  {
    return new Resolver<String, Integer, Integer>() {
      @Override
      public Integer resolve(String key, Integer defaultValue) {
        if (isInOverrides.test(key) && defaultValue != null) return defaultValue;
        String val = lookup.lookup(key);
        // Looked-up strings are parsed as colors by ColorParser.
        return val != null ? ColorParser.parseColor(val) : defaultValue;
      }
    };
  }

  public static Resolver<String, HtmlTemplate, HtmlTemplate> resolveTemplate(
      final Predicate<String> isInOverrides,
      final Lookup<String, String> lookup)
  {
    return new Resolver<String, HtmlTemplate, HtmlTemplate>() {
      @Override
      public HtmlTemplate resolve(String key, HtmlTemplate defaultValue) {
        if (isInOverrides.test(key) && defaultValue != null) return defaultValue;
        String val = lookup.lookup(key);
        return val != null ? HtmlTemplate.parseTemplate(val) : defaultValue;
      }
    };
  }

  /**
   * Override keys inherit the parent's option, or NORMAL at the root. Otherwise "lowercase" in any
   * letter case selects LOWERCASE. Anything else, including an absent key, gives NORMAL rather
   * than the parent's option.
   */
  private static TextOption resolveTextOption(
      final Predicate<String> isInOverrides,
      final Lookup<String, String> lookup,
      MarkerStyle parent)
  {
    if (isInOverrides.test("textoption")) {
      return parent == null ? TextOption.NORMAL : parent.textOption;
    }
    return TextOption.LOWERCASE.toString().equalsIgnoreCase(
      lookup.lookup("textoption")) ? TextOption.LOWERCASE : TextOption.NORMAL;
  }



  /**
   * Keys from the "override" object of this style and of every ancestor.
   */
  private final Set<String> overrides;
  /**
   * Built lazily by getMarkerIcon and then reused.
   */
  private BitmapDescriptor markerIcon;

  private final Integer primaryColor;

  //************************ PUBLIC ***************************//

  public final Integer bottomBoxColor;
  public final Integer checkedInColor;
  public final Integer checkInColor;
  public final Integer partnerColor;
  public final Integer closedColor;
  public final Integer markerColor;
  public final Integer comingSoonColor;
  public final Integer disabledColor;
  public final Integer notAvailableColor;
  public final TextOption textOption;
  public final boolean serviceMultiSelect;

  /**
   * A null parentStyle makes this a root style, so every color default is null and root colors
   * come only from the JSON.
   */
  public MarkerStyle(JSONObject currentStyle, MarkerStyle parentStyle) {
    this.overrides = mergeOverrides(currentStyle, parentStyle);
    final Predicate<String> isInMyOverride = keySetFilter(overrides);
    final Lookup<String, String> overrideLookup = overrideLookup(isInMyOverride, currentStyle);
    final Lookup<String, String> brandingLookup = brandingLookup(isInMyOverride, currentStyle);
    // These three resolvers are built and then discarded; only resolveFlag and resolveColor
    // are used below.
    resolveString(isInMyOverride, overrideLookup);
    resolveBoolean(isInMyOverride, overrideLookup);
    resolveTemplate(isInMyOverride, overrideLookup);
    Resolver<String, Boolean, Boolean> resolveFlag = resolveBoolean(isInMyOverride, brandingLookup);
    Resolver<String, Integer, Integer> resolveColor = resolveInteger(isInMyOverride, brandingLookup);
    // overrideable
    bottomBoxColor = resolveColor.resolve("bottombox", parentStyle == null
            ? null
            : parentStyle.bottomBoxColor);
    checkedInColor = resolveColor.resolve("checkedin", parentStyle == null
            ? null
            : parentStyle.checkedInColor);
    checkInColor = resolveColor.resolve("checkin", parentStyle == null
            ? null
            : parentStyle.checkInColor);
    // The partner default is this style's checkInColor at 60% brightness, not the parent's
    // partnerColor. When a parent is present, checkInColor must be non-null, because scaleColor
    // unboxes it.
    partnerColor = resolveColor.resolve("partner", parentStyle == null
            ? null
            : scaleColor(checkInColor));
    // comingSoonColor and disabledColor both default to the parent's notAvailableColor.
    comingSoonColor = resolveColor.resolve(
      "comingsoon", parentStyle == null ? null
              : parentStyle.notAvailableColor);
    disabledColor = resolveColor.resolve("disabled", parentStyle == null
            ? null
            : parentStyle.notAvailableColor);
    closedColor = resolveColor.resolve("closed", parentStyle == null
            ? null
            : parentStyle.closedColor);
    notAvailableColor = resolveColor.resolve("notavailable", parentStyle == null
            ? null
            : parentStyle.notAvailableColor);
    primaryColor = resolveColor.resolve("primary", parentStyle == null
            ? null
            : parentStyle.primaryColor);
    markerColor = primaryColor != null ? primaryColor : checkInColor;
    // A root style without "servicemultiselect" selects a single service.
    serviceMultiSelect = resolveFlag.resolve("servicemultiselect", parentStyle != null
            ? Boolean.valueOf(parentStyle.serviceMultiSelect)
            : Boolean.FALSE);
    textOption = resolveTextOption(isInMyOverride, brandingLookup, parentStyle);
  }



  private Bitmap createPinBitmap(float scale) {
    // At scale 1 the bitmap is 30 by 42 pixels, since 42.24 rounds down. The path below spans 15
    // by 21.12 units and is drawn with a factor of 2 on both axes.
    int width = Math.round(30 * scale);
    int height = Math.round(42.24f * scale);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    float scaleX = width / 15.0f;
    float scaleY = scaleX;
    canvas.scale(scaleX, scaleY);

    Path path = new Path();
    path.moveTo(7.5f, 21.12f);
    path.cubicTo(7.3038f, 21.12f, 7.1178f, 21.02208f, 7, 20.85568f);
    path.lineTo(1.6122f, 12.82944f);
    path.lineTo(1.4154f, 12.5376f);
    path.cubicTo(0.4896f, 11.1808f, 0, 9.584f, 0, 7.92f);
    path.cubicTo(0, 3.55264f, 3.3642f, 0, 7.5f, 0);
    path.cubicTo(11.6358f, 0, 15, 3.55264f, 15, 7.92f);
    path.cubicTo(15, 9.584f, 14.5104f, 11.1808f, 13.5828f, 12.54016f);
    path.lineTo(13.3206f, 12.92416f);
    path.lineTo(8, 20.85568f);
    path.cubicTo(7.8822f, 21.02208f, 7.6962f, 21.12f, 7.5f, 21.12f);
    path.close();

    Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    pinPaint.setStyle(Paint.Style.FILL);
    // checkInColor is unboxed here and must be non-null.
    pinPaint.setColor(checkInColor);
    canvas.drawPath(path, pinPaint);

    // The gradient runs from y 3.12 to 12.12, exactly the top and bottom of the circle centered at
    // 7.62 with radius 4.5. It shades the inner dot from white to gray.
    Shader shader = new LinearGradient(
      0f, 3.12f, 0f, 12.12f, Color.WHITE, ColorParser.parseColor("#d5d5d5"), Shader.TileMode.CLAMP
    );
    pinPaint.setShader(shader);
    canvas.drawCircle(7.5f, 7.62f, 4.5f, pinPaint);

    return bitmap;
  }

  public Integer scaleColor(Integer color) {
    return darken(color, 0.6f);
  }

  public String normalizeText(String input) {
    // Locale.US keeps lowercasing independent of the device locale.
    return input != null && textOption == TextOption.LOWERCASE
      ? input.toLowerCase(Locale.US)
      : input;
  }

  public BitmapDescriptor getMarkerIcon(float scale) {
    // The scale passed on the first call fixes the icon, and later calls return the cached icon
    // whatever scale they pass.
    if (markerIcon == null) {
      markerIcon = BitmapDescriptorFactory.fromBitmap(createPinBitmap(scale));
    }
    return markerIcon;
  }
}
