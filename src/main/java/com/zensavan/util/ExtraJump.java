package com.zensavan.util;

/**
 * Where an extra-info slot leads when tapped.
 */
public class ExtraJump {

    /** A jump: its kind (page, web, app) and the page name, URL or package it goes to. */
    public static class JumpTarget {
        public String type;
        public String target;

        public JumpTarget(String type, String target) {
            this.type = type;
            this.target = target;
        }

        @Override
        public String toString() {
            return "JumpTarget{type=" + type + ", target=" + target + "}";
        }
    }
}
