/*
 * Carries crop options in JSON object form; cropRotateImageByJs copies all six fields, in order,
 * into HarmonyImageCropOptions.
 */
package uts.sdk.modules.zxHarmonyImageCrop

import io.dcloud.uts.UTSJSONObject

/**
 * JSONObject 形式的裁切选项，供 cropRotateImageByJs 使用。
 */
open class HarmonyImageCropOptionsJSONObject : UTSJSONObject() {
	/**
	 * Unset lateinit fields throw when read during bridging.
	 */
	open lateinit var src : String
	open lateinit var crop : HarmonyImageCropRect
	open lateinit var rotation : Number
	open var maxSide : Number? = null
	open var quality : Number? = null
	open var format : String? = null
}
