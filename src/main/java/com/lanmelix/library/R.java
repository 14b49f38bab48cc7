package com.lanmelix.library;

public final class R {

    public static final class attr {
        public static final int internalLayout = 2130772331;
        public static final int internalMaxHeight = 2130772328;
        public static final int internalMaxWidth = 2130772330;
        public static final int internalMinHeight = 2130772327;
        public static final int internalMinWidth = 2130772329;
        public static final int numberPickerStyle = 2130771984;
        public static final int selectionDivider = 2130772324;
        public static final int selectionDividerHeight = 2130772325;
        public static final int selectionDividersDistance = 2130772326;
        public static final int solidColor = 2130772323;
        public static final int virtualButtonPressedDrawable = 2130772332;
    }

    public static final class color {
        public static final int counter_text_bg = 2131755050;
        public static final int counter_text_color = 2131755051;
        public static final int dark_gray = 2131755052;
        public static final int light_blue = 2131755073;
        public static final int list_background = 2131755074;
        public static final int list_background_pressed = 2131755075;
        public static final int list_divider = 2131755076;
        public static final int list_item_title = 2131755077;
        public static final int transparent = 2131755119;
        public static final int white = 2131755131;
    }

    public static final class drawable {
        public static final int border = 2130837596;
        public static final int border_black = 2130837598;
        public static final int counter_bg = 2130837689;
        public static final int customprogressbar = 2130837693;
        public static final int item_background_holo_dark = 2130837904;
        public static final int item_background_holo_light = 2130837905;
        public static final int line = 2130837909;
        public static final int line_light_blue = 2130837910;
        public static final int line_light_blue_gray = 2130837911;
        public static final int list_focused_holo = 2130837912;
        public static final int list_item_bg_normal = 2130837913;
        public static final int list_item_bg_pressed = 2130837914;
        public static final int list_longpressed_holo = 2130837915;
        public static final int list_pressed_holo_dark = 2130837916;
        public static final int list_pressed_holo_light = 2130837917;
        public static final int list_selector = 2130837918;
        public static final int list_selector_background_transition_holo_dark = 2130837919;
        public static final int list_selector_background_transition_holo_light = 2130837920;
        public static final int list_selector_disabled_holo_dark = 2130837921;
        public static final int list_selector_disabled_holo_light = 2130837922;
        public static final int np_numberpicker_selection_divider = 2130837955;
        public static final int progressbar = 2130837960;
        public static final int rectangle = 2130838002;
        public static final int round_border = 2130838008;
        public static final int round_border_light_blue = 2130838009;
    }

    public static final class id {
        public static final int btn1 = 2131821136;
        public static final int btn2 = 2131821137;
        public static final int np__decrement = 2131820567;
        public static final int np__increment = 2131820568;
        public static final int np__numberpicker_input = 2131821132;
        public static final int numberPicker1 = 2131821133;
        public static final int numberPicker2 = 2131821135;
        public static final int textView = 2131820885;
        public static final int textView3 = 2131820965;
        public static final int textView4 = 2131821134;
        public static final int title = 2131820580;
    }

    public static final class layout {
        public static final int number_picker_with_selector_wheel = 2130968686;
        public static final int numberpickerdialog = 2130968687;
        public static final int numberpickerdialog1 = 2130968688;
    }

    public static final class string {
        public static final int app_name = 2131361910;
    }

    public static final class styleable {
        public static final int[] NumberPicker = {2130772323, 2130772324, 2130772325, 2130772326, 2130772327, 2130772328, 2130772329, 2130772330, 2130772331, 2130772332};
        public static final int NumberPicker_internalLayout = 8;
        public static final int NumberPicker_internalMaxHeight = 5;
        public static final int NumberPicker_internalMaxWidth = 7;
        public static final int NumberPicker_internalMinHeight = 4;
        public static final int NumberPicker_internalMinWidth = 6;
        public static final int NumberPicker_selectionDivider = 1;
        public static final int NumberPicker_selectionDividerHeight = 2;
        public static final int NumberPicker_selectionDividersDistance = 3;
        public static final int NumberPicker_solidColor = 0;
        public static final int NumberPicker_virtualButtonPressedDrawable = 9;
    }

    public static final class style {
        public static final int DialogTheme_Dark = 2131558639;
        public static final int NPDialogTheme_Dark = 2131558641;
        public static final int NPDialogTheme_Light = 2131558642;
        public static final int NPWidget = 2131558643;
        public static final int NPWidget_Holo_Light_NumberPicker = 2131558644;
        public static final int NPWidget_Holo_NumberPicker = 2131558645;
        public static final int NPWidget_NumberPicker = 2131558646;
    }
}
