package uts.sdk.modules.zxHarmonyImageCrop

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 裁切区域。
 */
open class HarmonyImageCropRect(
	@JsonNotNull
	open var x : Number,
	@JsonNotNull
	open var y : Number,
	@JsonNotNull
	open var width : Number,
	@JsonNotNull
	open var height : Number
) : UTSObject() {}
