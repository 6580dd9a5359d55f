/*
 * Interface with no members, so implementing it adds no methods or constants.
 */
package com.obvarex.android.chinarouteslibrary.charts;

public interface IViewConst {
}
