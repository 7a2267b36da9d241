/*
 * One mutable flag, adDisable, shared process-wide and false by default.
 */
package com.eldatro.xiang.ji.ad

object AdConfig {
    var adDisable = false
}
