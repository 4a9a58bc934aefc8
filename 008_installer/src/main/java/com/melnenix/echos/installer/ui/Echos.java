/*
 * Theme definition that extends the Runo theme, naming the theme and holding the icon paths and
 * CSS style names used across the installer UI. The paths are relative ("../echos/..."), so they
 * resolve against the location they are referenced from. Composite icon paths are joined at
 * compile time from the two folder constants. themeName returns the theme name in lower case.
 */
package com.melnenix.echos.installer.ui;

import com.vaadin.ui.themes.Runo;

public class Echos extends Runo {
    public static final String THEME_NAME = "echos";
    /**
     * Both folder constants end with "/", so file names can be appended directly, e.g. ICONS_PATH
     * + "ok.png" gives "../echos/icons/16/ok.png".
     */
    public static final String CUSTOM_ICONS_PATH = "../echos/echoscustomicons/";
    public static final String HELP_PROPERTY_RESOURCE = "help";
    public static final String ICONS_PATH = "../echos/icons/16/";
    /**
     * Built at compile time as "../echos/echoscustomicons/help-btn.png".
     */
    public static final String HELP_ICON_PATH = CUSTOM_ICONS_PATH + "help-btn.png";
    public static final String HEADER_CUSTOM_LAYOUT_NAME = "header";

    public static final String ERROR_ICON = ICONS_PATH + "error.png";
    /**
     * The alert and abort icons come from the custom icons folder, and the others come from
     * ICONS_PATH.
     */
    public static final String ATTENTION_ICON = CUSTOM_ICONS_PATH
            + "alert-icon.png";
    public static final String CANCEL_ICON = ICONS_PATH + "cancel.png";
    public static final String RUNNING_ICON = ICONS_PATH + "ajax-loader.gif";
    public static final String OK_ICON = ICONS_PATH + "ok.png";

    public static final String ABORT_ICON = CUSTOM_ICONS_PATH
            + "abort-icon.png";

    /**
     * Style names are plain CSS class names; they must match the selectors in the theme stylesheet
     * exactly, or the styling does not apply and no error is shown.
     */
    public static final String ECHOS_APP_STYLE = "echos-app-style";
    public static final String HEADER_STYLE = "header-style";
    public static final String HEADER_TITLE_STYLE = "header-title-style";
    public static final String STEP_NAME_STYLE = "step-name-style";

    // sidebar menu
    public static final String MENU_ITEM_STYLE = "menu-item-style";
    public static final String MENU_ITEM_ICON_STYLE = "menu-item-icon-style";
    public static final String SELECTED_STYLE = "selected-menu-item-style";
    public static final String INFORMATION_PANEL_STYLE = "info-panel-style";

    // main content
    public static final String MAIN_CONTENT_STYLE = "main-content-style";
    public static final String STEP_CONTENT_STYLE = "step-content-style";
    public static final String NAVIGATION_STYLE = "navigation-style";
    public static final String FOOTER_PANEL_STYLE = "footer-panel-style";

    public static final String SIDEBAR_MENU_STYLE = "sidebar-menu-style";
    public static final String SIDEBAR_MENU_SPACE_STYLE = "sidebar-menu-space-style";

    public static final String MODULE_DESC_STYLE = "module-desc-style";
    public static final String WELCOME_PAGE_STYLE = "welcome-page-style";
    public static final String ACCEPT_CHECK_BOX = "accept-checkbox-style";

    public static final String PROGRESS_TITLE_STYLE = "progress-title-style";
    public static final String PROGRESS_STYLE = "progress-style";
    public static final String PROGRESS_ITEM_STYLE = "progress-item-style";

    public static final String PREVIEW_TITLE_STYLE = "preview-title-style";
    public static final String PREVIEW_STYLE = "preview-style";
    public static final String ERROR_TITLE_STYLE = "error-title-style";
    public static final String ERROR_STYLE = "error-style";
    public static final String ERROR_TABLE_STYLE = "error-table-style";

    /**
     * The values contain "navigationa", so stylesheet rules must use that exact spelling.
     */
    public static final String NAVIGATION_PREV_STYLE = "navigationa-prev-style";
    public static final String NAVIGATION_NEXT_STYLE = "navigationa-next-style";

    public static final String PRINT_BUTTON_STYLE = "print-button-style";
    public static final String FINISH_INSTRUCTIONS_STYLE = "finish-instructions-style";

    /**
     * Style for global validation error output, kept separate from ERROR_STYLE.
     */
    public static final String GLOBAL_VALIDATION_ERROR_STYLE = "validation-error-style";
    public static final String GO_TO_CONFIG_STYLE = "go-to-config-style";
    public static final String ABORT_INSTALLATION_STYLE = "abort-installation-style";

    /**
     * Help view styles for the view itself, the static and dynamic help areas, captions, top-level
     * items, item names and item content.
     */
    public static final String HELP_VIEW_STYLE = "help-view-style";
    public static final String STATIC_HELP_STYLE = "static-help-style";
    public static final String DYNAMIC_HELP_STYLE = "dynamic-help-style";
    public static final String HELP_CAPTION_STYLE = "help-caption-style";
    public static final String HELP_FOR_TOP_LEVEL_ITEM_STYLE = "help-top-level-item-style";
    public static final String HELP_FOR_ITEM_NAME_STYLE = "help-for-item-name-style";
    public static final String HELP_ITEM_CONTENT_STYLE = "help-item-content-style";

    public static final String COPYRIGHT_STYLE = "copyright-style";
    public static final String VERSION_STYLE = "version-style";

    public static final String HELP_BUTTON_STYLE = "help-button-style";

    /**
     * toLowerCase uses the default locale; with the current all-lowercase ASCII name it returns
     * "echos" unchanged.
     */
    public static String themeName() {
        return THEME_NAME.toLowerCase();
    }
}
