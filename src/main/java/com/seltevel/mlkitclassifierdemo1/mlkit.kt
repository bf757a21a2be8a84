package com.seltevel.mlkitclassifierdemo1

import android.os.Handler
import android.os.Message

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.ml.custom.FirebaseModelInputOutputOptions
import com.google.firebase.ml.custom.FirebaseModelInputs
import com.google.firebase.ml.custom.FirebaseModelInterpreter
import com.google.firebase.ml.custom.FirebaseModelManager
import com.google.firebase.ml.custom.FirebaseModelOptions
import com.google.firebase.ml.custom.FirebaseModelOutputs
import com.google.firebase.ml.custom.model.FirebaseLocalModelSource

object mlkit {
    @Volatile
    private var inputOutputOptions: FirebaseModelInputOutputOptions? = null
    @Synchronized
    fun maxOf(byteArray: ByteArray):Int{
        // Starts at 0 and compares the bytes as unsigned scores 0..255, so empty input returns
        // index 0; ties keep the first index.
        var max:UByte = 0u
        var i:Int = 0;
        for (j in byteArray.indices){
            if (max < byteArray[j].toUByte()) {
                max = byteArray[j].toUByte()
                i = j
            }
        }
        return i
    }
    @Synchronized
    fun top5(byteArray: ByteArray): List<Pair<Int,Byte>> {
        // Slots start at (0, 0) and stay sorted by unsigned score, highest first; a class only
        // enters when its score beats a held one, so a list with no score above 0 yields these
        // placeholders.
        val res = MutableList<Pair<Int,Byte>>(5){Pair(0,0)}
        for (j in byteArray.indices){
            for (k in 0..4){
                if (res[k].second.toUByte() < byteArray[j].toUByte()) {
                    // Inserting at k shifts lower entries down, then dropping index 5 keeps
                    // exactly five; break stops the same byte filling more slots.
                    res.add(k, Pair(j,byteArray[j]))
                    res.removeAt(5)
                    break
                }
            }
        }
        return res.toList()
    }
    private lateinit var thread: Thread
    fun start(handler:Handler) {
        val options = FirebaseModelOptions.Builder()
            .setLocalModelName("mobilenet")
            .build()
        val localSource =
            FirebaseLocalModelSource.Builder("mobilenet")
                .setAssetFilePath("mobilenet_v1_1.0_224_quant.tflite")
                .build()
        val manager = FirebaseModelManager.getInstance()
        manager.registerLocalModelSource(localSource)
        val interpreter = FirebaseModelInterpreter.getInstance(options)
        // data type 3: quantized byte tensors
        inputOutputOptions =
            FirebaseModelInputOutputOptions.Builder()
                .setInputFormat(0, 3, intArrayOf(1, 224, 224, 3))
                .setOutputFormat(0, 3, intArrayOf(1, 1001))
                .build()
        // Polls once a second and skips a tick when no frame is ready yet; stop's interrupt ends it.
        thread = Thread{
            while (true){
                try { Thread.sleep(1000) } catch (e: InterruptedException) { break }
                var byteBuffer = frame.get()
                byteBuffer?:continue
                // Reading the volatile field here covers the loop starting before the options are
                // set.
                inputOutputOptions?:continue
                val inputs = FirebaseModelInputs.Builder()
                    .add(byteBuffer)  // add() as many input arrays as your model requires
                    .build()
                interpreter?.run(inputs, inputOutputOptions!!)
                    ?.addOnSuccessListener(OnSuccessListener<FirebaseModelOutputs> { result ->
                        val output = result.getOutput<Array<ByteArray>>(0)
                        val probabilities = output[0]
                        val msg = Message()
                        msg.what = 0
                        // Message what 0 carries the top-five (class index, score) pairs to the
                        // handler.
                        msg.obj = top5(probabilities)
                        handler.sendMessage(msg)
                    })
                    ?.addOnFailureListener(
                        OnFailureListener { e -> // Task failed with an exception
                        })
            }
        }
        thread.start()
    }
    fun stop(){
        thread?.interrupt()
    }
}
