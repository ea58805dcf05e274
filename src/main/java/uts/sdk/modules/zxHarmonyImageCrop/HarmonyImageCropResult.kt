package uts.sdk.modules.zxHarmonyImageCrop

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 裁切输出结果。
 */
open class HarmonyImageCropResult(
	@JsonNotNull
	open var tempFilePath : String,
	@JsonNotNull
	open var width : Number,
	@JsonNotNull
	open var height : Number
) : UTSObject()
