package com.garmevan.mutongji.widget

/**
 * 账单类型：名称、图标与类型 ID。
 */
data class BillType(
    val name: String,
    val icon: String?,
    val tid: Int,
)
