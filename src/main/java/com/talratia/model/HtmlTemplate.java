/*
 * Parses a small template markup into an ordered list of parts and renders them against a Store as
 * Android Spanned text. Plain text becomes a TextPart, and <key> or <key,format> becomes a
 * PlaceholderPart filled from the store. When links are enabled, <!a!url!label!> becomes a
 * LinkPart whose url and label are templates of their own, parsed without links. parseParts moves
 * a cursor through the markup, and each helper returns the index where scanning resumes. render
 * joins the output of the parts, and toSpanned hands that string to Html.fromHtml.
 */
package com.talratia.model;

import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

public class HtmlTemplate {

  private interface Part {
    String render(Store store);
  }

  private static class TextPart implements Part {

    private final String text;

    TextPart(String text) {
      // Html.fromHtml treats newlines as spaces, so they become <br> tags.
      this.text = text.replace("\n", "<br>");
    }

    @Override
    public String render(Store store) {
      return text;
    }
  }

  private static class PlaceholderPart implements Part {

    private final String key;
    private final String format;

    PlaceholderPart(String key, String format) {
      this.key = key;
      this.format = format;
    }

    @Override
    public String render(Store store) {
      // Special key for the address block
      if (key.equals("address")) {
        return store.formatAddress(false).replace("\n", "<br>");
      }
      Object value = store.getFieldValue(key);
      if (value == null) return "";
      String str = value.toString();
      // In the format, %s stands for the value and %% for a literal percent sign. Value "5" with
      // format "%s%%" splits into ["%s", ""] and yields "5%". An empty value skips formatting.
      if (format != null && str.length() > 0) {
        String[] args = format.split("%%", -1);
        StringBuilder sb = new StringBuilder(args[0].replace("%s", str));
        for (int i = 1; i < args.length; ++i) {
          sb.append('%');
          sb.append(args[i].replace("%s", str));
        }
        str = sb.toString();
      }
      return str.replace("\n", "<br>");
    }
  }

  private static class LinkPart implements Part {

    private final HtmlTemplate url;
    private final HtmlTemplate label;

    LinkPart(HtmlTemplate url, HtmlTemplate label) {
      this.url = url;
      this.label = label;
    }

    @Override
    public String render(Store store) {
      // The url goes through Html.fromHtml, which drops markup, while the label stays raw HTML.
      // Only http:, https: and mailto: targets, matched case-sensitively, become anchors.
      String href = url.toSpanned(store).toString();
      String labelText = label.render(store);
      if (href.startsWith("http:")
        || href.startsWith("https:")
        || href.startsWith("mailto:"))
      {
        return "<a href=\"" + href + "\" >" + labelText + "</a>";
      }
      return labelText;
    }
  }

  private final List<Part> parts;

  private HtmlTemplate(String markup, boolean enableLinks) {
    parts = parseParts(markup, enableLinks);
  }

  private String render(Store store) {
    StringBuilder buf = new StringBuilder();
    for (Part part : parts) {
      buf.append(part.render(store));
    }
    return buf.toString();
  }

  private static int parseLink(String markup, int start, List<Part> parts) {
    int contentStart = start + 2;
    int limit = markup.indexOf("!>", contentStart);
    if (limit == -1) return markup.length();
    // For "<!a!<web>!Visit!>" the content splits into ["a", "<web>", "Visit"]. A missing or empty
    // label reuses the url template, and a first element other than "a" adds nothing. An
    // unterminated link consumes the rest of the markup.
    String[] linkParts = markup.substring(contentStart, limit).split("!");
    if (linkParts.length == 0) return limit + 2;
    if (linkParts[0].equals("a") && linkParts.length > 1) {
      HtmlTemplate url = new HtmlTemplate(linkParts[1], false);
      HtmlTemplate label = linkParts.length > 2 && !linkParts[2].isEmpty()
        ? new HtmlTemplate(linkParts[2], false)
        : url;
      parts.add(new LinkPart(url, label));
    }
    return limit + 2;
  }

  private static int parseTag(String markup, int start, List<Part> parts) {
    int limit = markup.indexOf('>', start);
    // An unclosed '<' ends parsing and drops the rest of the markup, and "<>" adds no part.
    if (limit == -1) return markup.length();
    String placeholder = markup.substring(start + 1, limit);
    if (!placeholder.isEmpty()) {
      parts.add(parsePlaceholder(placeholder));
    }
    return limit + 1;
  }

  private static List<Part> parseParts(String markup, boolean enableLinks) {
    List<Part> parts = new ArrayList<>();
    int len = markup.length();
    int cur = 0;
    while (cur < len) {
      int fragStart = markup.indexOf('<', cur);

      if (fragStart == -1) {
        parts.add(new TextPart(markup.substring(cur)));
        break;
      }

      if (fragStart - cur > 0) {
        parts.add(new TextPart(markup.substring(cur, fragStart)));
      }

      if (enableLinks && fragStart + 1 < len && markup.charAt(fragStart + 1) == '!') {
        cur = parseLink(markup, fragStart, parts);
      } else {
        cur = parseTag(markup, fragStart, parts);
      }
    }
    return parts;
  }

  private static Part parsePlaceholder(String placeholder) {
    // Splits at the first comma only, so "price,$%s, each" gives key "price" and format "$%s,
    // each".
    int commaIndex = placeholder.indexOf(',');
    final String key, format;
    if (commaIndex != -1) {
      format = placeholder.substring(commaIndex + 1);
      key = placeholder.substring(0, commaIndex);
    } else {
      format = null;
      key = placeholder;
    }
    return new PlaceholderPart(key, format);
  }

  public static HtmlTemplate parseTemplate(String markup) {
    return markup == null ? null : new HtmlTemplate(markup, true);
  }

  public Spanned toSpanned(Store store) {
    return Html.fromHtml(render(store));
  }
}
