/*
 * Holds three boolean-resource identifiers as int constants with the prefix 0x7f05, in a class
 * that cannot be instantiated.
 */
package com.priravik.location.provider.utils;

public final class R$bool {
        public static final int abc_action_bar_embed_tabs = 0x7f050000;
        public static final int abc_config_actionMenuItemAllCaps = 0x7f050001;
        public static final int mtrl_btn_textappearance_all_caps = 0x7f050006;

        private R$bool() {}
    }
