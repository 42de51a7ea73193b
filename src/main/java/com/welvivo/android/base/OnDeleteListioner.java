/*
 * Callback receiving a goods id when a cart row's delete button is clicked.
 */
package com.welvivo.android.base;

public interface OnDeleteListioner {

    void onDelete(String id);

}
