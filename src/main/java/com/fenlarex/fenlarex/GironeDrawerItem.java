/*
 * A SecondaryDrawerItem with nothing added; only its type sets it apart.
 */
package com.fenlarex.fenlarex;

import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;

public class GironeDrawerItem extends SecondaryDrawerItem {
}
