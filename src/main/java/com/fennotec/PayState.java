/*
 * String codes "0" to "3" that the pay callbacks put in their JSON "code" field.
 */
package com.fennotec;

import androidx.annotation.StringDef;

@StringDef({PayState.OK, PayState.USER_CANCELED, PayState.FAIL, PayState.NO_SKU})
public @interface PayState {
    String OK = "0";
    String USER_CANCELED = "1";
    String FAIL = "2";
    String NO_SKU = "3";
}
