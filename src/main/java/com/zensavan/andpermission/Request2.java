/*
 * Fluent request: the setters return Request2 for chaining before start.
 */
package com.zensavan.andpermission;

public interface Request2 {

    Request2 setPermissions(String[] permissions);

    Request2 setListener(ActionListener listener);

    void start();

    interface ActionListener {

        void onAction();
    }
}
