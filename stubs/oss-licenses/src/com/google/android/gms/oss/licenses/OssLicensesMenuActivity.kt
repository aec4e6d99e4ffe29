// Stand-in for OssLicensesMenuActivity of Google's play-services-oss-licenses library, which no registry
// here serves. It lists the entries of the app's raw/third_party_license_metadata ("START:LENGTH NAME" per
// line, byte offsets into raw/third_party_licenses) and shows the licence text of the entry picked.
package com.google.android.gms.oss.licenses

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class OssLicensesMenuActivity : AppCompatActivity() {
    private val entries = mutableListOf<Triple<String, Int, Int>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val metadata = String(readRaw("third_party_license_metadata"), Charsets.UTF_8)
        for (line in metadata.lines()) {
            val match = Regex("""^(\d+):(\d+) (.+)$""").find(line.trim()) ?: continue
            entries.add(Triple(match.groupValues[3], match.groupValues[1].toInt(), match.groupValues[2].toInt()))
        }
        val listView = ListView(this)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, entries.map { it.first })
        listView.setOnItemClickListener { _, _, position, _ -> showLicense(entries[position]) }
        setContentView(listView)
    }

    private fun showLicense(entry: Triple<String, Int, Int>) {
        val texts = readRaw("third_party_licenses")
        val textView = TextView(this)
        textView.text = String(texts, entry.second, entry.third, Charsets.UTF_8)
        title = entry.first
        // Shows the licence in this same activity, unlike the library, which opens a separate
        // activity, so Back also closes the list.
        setContentView(ScrollView(this).apply { addView(textView) })
    }

    private fun readRaw(name: String): ByteArray {
        val id = resources.getIdentifier(name, "raw", packageName)
        return resources.openRawResource(id).use { it.readBytes() }
    }
}
