// Stand-in for Firebase ML Kit (no registry serves it): a local model, named, kept in an app asset.
package com.google.firebase.ml.custom.model

class FirebaseLocalModelSource private constructor(val modelName: String, val assetFilePath: String?) {
    class Builder(private val modelName: String) {
        private var assetFilePath: String? = null
        fun setAssetFilePath(path: String) = apply { assetFilePath = path }
        fun build() = FirebaseLocalModelSource(modelName, assetFilePath)
    }
}
