package kr.pelmefen.aos

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the measured picture whose file path MainActivity hands over as extra "image_path".
 */
class ResultImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result_image)
        // Without the extra the screen stays open with an empty image view.
        val path = intent.getStringExtra("image_path") ?: return
        findViewById<ImageView>(R.id.resultImage).setImageBitmap(BitmapFactory.decodeFile(path))
    }
}
