package com.example.aquanext_swimtimer

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

// The launcher: the user chooses the starter screen or the timekeeper screen of one lane.
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val edtLane: EditText = findViewById(R.id.edtLane)

        findViewById<Button>(R.id.btnStarter).setOnClickListener {
            startActivity(Intent(this, StarterLoginActivity::class.java))
        }
        findViewById<Button>(R.id.btnLane).setOnClickListener {
            // An empty field goes as lane 0, which the lane screen refuses by closing.
            val laneNo = edtLane.text.toString().toIntOrNull() ?: 0
            startActivity(Intent(this, LaneTimekeeperActivity::class.java).putExtra("lane_no", laneNo))
        }
    }
}
