package uts.sdk.modules.zxHarmonyImageCrop

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 裁切旋转导出选项。
 * 字段：src/crop/rotation/maxSide/quality/format。
 */
open class HarmonyImageCropOptions(
	@JsonNotNull
	open var src : String,
	@JsonNotNull
	open var crop : HarmonyImageCropRect,
	@JsonNotNull
	open var rotation : Number,
	open var maxSide : Number? = null,
	open var quality : Number? = null,
	open var format : String? = null
) : UTSObject()
