// Stand-in for Firebase ML Kit's custom model API (no registry serves it), written from the app's
// calls: the interpreter runs the registered local TensorFlow Lite model with
// org.bytedeco:tensorflow-lite and answers through a Task of play-services-tasks.
package com.google.firebase.ml.custom

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ml.custom.model.FirebaseLocalModelSource
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacpp.Pointer
import org.bytedeco.tensorflowlite.BuiltinOpResolver
import org.bytedeco.tensorflowlite.FlatBufferModel
import org.bytedeco.tensorflowlite.Interpreter
import org.bytedeco.tensorflowlite.InterpreterBuilder
import java.nio.ByteBuffer

class FirebaseModelOptions private constructor(val localModelName: String?) {
    class Builder {
        private var localModelName: String? = null
        fun setLocalModelName(name: String) = apply { localModelName = name }
        fun build() = FirebaseModelOptions(localModelName)
    }
}

class FirebaseModelManager private constructor() {
    internal val localSources = HashMap<String, FirebaseLocalModelSource>()

    fun registerLocalModelSource(source: FirebaseLocalModelSource) {
        localSources[source.modelName] = source
    }

    companion object {
        private val instance = FirebaseModelManager()
        fun getInstance() = instance
    }
}

class FirebaseModelInputOutputOptions private constructor(val outputDims: IntArray) {
    /** The model's own tensors give the input and the data type; the output dims shape the result. */
    class Builder {
        private var outputDims = IntArray(0)
        fun setInputFormat(index: Int, dataType: Int, dims: IntArray) = this
        fun setOutputFormat(index: Int, dataType: Int, dims: IntArray) = apply { outputDims = dims }
        fun build() = FirebaseModelInputOutputOptions(outputDims)
    }
}

class FirebaseModelInputs private constructor(val inputs: List<Any>) {
    class Builder {
        private val inputs = ArrayList<Any>()
        fun add(input: Any) = apply { inputs.add(input) }
        fun build() = FirebaseModelInputs(inputs)
    }
}

class FirebaseModelOutputs(private val outputs: List<Any>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> getOutput(index: Int) = outputs[index] as T
}

class FirebaseModelInterpreter private constructor(private val modelOptions: FirebaseModelOptions) {
    // Loaded on the first run, from the application's assets; the buffer and the model must
    // outlive the interpreter, which reads them.
    private val loaded by lazy {
        val source = FirebaseModelManager.getInstance().localSources.getValue(modelOptions.localModelName!!)
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        val buffer = BytePointer(*app.assets.open(source.assetFilePath!!).use { it.readBytes() })
        val model = FlatBufferModel.BuildFromBuffer(buffer, buffer.capacity())
        val interpreter = Interpreter(null as Pointer?)
        check(InterpreterBuilder(model, BuiltinOpResolver()).apply(interpreter) == 0 && interpreter.AllocateTensors() == 0)
        Triple(buffer, model, interpreter)
    }

    fun run(inputs: FirebaseModelInputs, options: FirebaseModelInputOutputOptions): Task<FirebaseModelOutputs> = try {
        val interpreter = loaded.third
        val input = ByteArray(interpreter.input_tensor(0).bytes().toInt())
        // Read from the start whatever the buffer's position, as TensorFlow Lite reads a direct buffer.
        (inputs.inputs[0] as ByteBuffer).duplicate().apply { rewind() }.get(input)
        interpreter.input_tensor(0).data().uint8().put(*input)
        check(interpreter.Invoke() == 0)
        val output = interpreter.output_tensor(0).data().uint8()
        val (rows, columns) = options.outputDims
        val result = Array(rows) { ByteArray(columns).also { row -> output.position(it * columns.toLong()).get(row) } }
        Tasks.forResult(FirebaseModelOutputs(listOf(result)))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    companion object {
        fun getInstance(options: FirebaseModelOptions) = FirebaseModelInterpreter(options)
    }
}
