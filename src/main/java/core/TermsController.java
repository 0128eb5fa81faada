/*
 * Immutable holder of the terms screen's optional style values, set once through the constructor
 * and read back through plain getters.
 */
package core;

/**
 * Custom styles of the terms screen. Colours are hex "RRGGBB" strings, sizes in points;
 * null leaves the screen's default.
 */
public final class TermsController {
    /**
     * Every field is final and may be null; the two sizes are boxed Integer rather than int, so
     * that null can stand for the screen's default.
     */
    private final String valueTextColor;
    private final String valueBgColor;
    private final Integer valueFontSize;
    private final String valueBarBgColor;
    private final String valueBarTextColor;
    private final Integer valueBarTextSize;
    private final String valueAgreeBtnBgColor;
    private final String valueAgreeBtnTextColor;
    private final String valueDisagreeBtnBgColor;
    private final String valueDisagreeBtnTextColor;
    private final String valueBalloonBgColor;
    private final String valueBalloonTextColor;

    /**
     * Arguments are positional and ten of the twelve are Strings, so swapping two colours still
     * compiles. Keep this order: text, background, font size, bar background, bar text colour, bar
     * text size, agree button background and text, disagree button background and text, balloon
     * background and text.
     */
    public TermsController(String valueTextColor, String valueBgColor, Integer valueFontSize,
                           String valueBarBgColor, String valueBarTextColor, Integer valueBarTextSize,
                           String valueAgreeBtnBgColor, String valueAgreeBtnTextColor,
                           String valueDisagreeBtnBgColor, String valueDisagreeBtnTextColor,
                           String valueBalloonBgColor, String valueBalloonTextColor) {
        this.valueTextColor = valueTextColor;
        this.valueBgColor = valueBgColor;
        this.valueFontSize = valueFontSize;
        this.valueBarBgColor = valueBarBgColor;
        this.valueBarTextColor = valueBarTextColor;
        this.valueBarTextSize = valueBarTextSize;
        this.valueAgreeBtnBgColor = valueAgreeBtnBgColor;
        this.valueAgreeBtnTextColor = valueAgreeBtnTextColor;
        this.valueDisagreeBtnBgColor = valueDisagreeBtnBgColor;
        this.valueDisagreeBtnTextColor = valueDisagreeBtnTextColor;
        this.valueBalloonBgColor = valueBalloonBgColor;
        this.valueBalloonTextColor = valueBalloonTextColor;
    }

    /**
     * The getters return the stored values unchanged, so callers must handle null for any style
     * left unset.
     */
    public String getValueTextColor() {
        return valueTextColor;
    }

    public String getValueBgColor() {
        return valueBgColor;
    }

    public Integer getValueFontSize() {
        return valueFontSize;
    }

    public String getValueBarBgColor() {
        return valueBarBgColor;
    }

    public String getValueBarTextColor() {
        return valueBarTextColor;
    }

    /**
     * Like getValueFontSize, this returns a boxed Integer; unboxing a null one into int throws
     * NullPointerException.
     */
    public Integer getValueBarTextSize() {
        return valueBarTextSize;
    }

    public String getValueAgreeBtnBgColor() {
        return valueAgreeBtnBgColor;
    }

    public String getValueAgreeBtnTextColor() {
        return valueAgreeBtnTextColor;
    }

    public String getValueDisagreeBtnBgColor() {
        return valueDisagreeBtnBgColor;
    }

    public String getValueDisagreeBtnTextColor() {
        return valueDisagreeBtnTextColor;
    }

    public String getValueBalloonBgColor() {
        return valueBalloonBgColor;
    }

    public String getValueBalloonTextColor() {
        return valueBalloonTextColor;
    }
}
