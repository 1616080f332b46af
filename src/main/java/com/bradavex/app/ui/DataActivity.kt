package com.bradavex.app.ui

import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bradavex.app.data.Backup
import com.bradavex.app.data.SettingsStore
import com.bradavex.app.data.Sync
import com.bradavex.app.data.TodoStore
import com.bradavex.app.databinding.ActivityDataBinding
import com.bradavex.app.reminder.Reminders
import com.bradavex.app.util.Io
import com.bradavex.app.util.toast

class DataActivity : AppCompatActivity() {
    private val pickBackup = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        val appContext = applicationContext
        Io.run {
            try {
                // A null stream becomes an exception with its own message, which the catch below
                // shows as a toast; use closes the reader.
                val text = appContext.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                    ?: throw IllegalStateException("无法读取文件")
                val count = Backup.importJson(appContext, text)
                Io.ui {
                    // Login state only changes the wording, adding a note that the items will sync
                    // after login.
                    val synced = SettingsStore(this@DataActivity).isLoggedIn
                    toast(if (synced) "已导入 $count 条" else "已导入 $count 条，登录后会同步")
                }
            } catch (e: Exception) {
                Io.ui { toast(e.message ?: "导入失败") }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityDataBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.back.setOnClickListener { finish() }
        binding.exportTodos.setOnClickListener {
            if (TodoStore.get(this).all().isEmpty()) toast("没有可导出的待办")
            else Backup.share(this)
        }
        // Any file type can be chosen; whether its content is valid is left to Backup.importJson.
        binding.importTodos.setOnClickListener { pickBackup.launch("*/*") }
        binding.clearDone.setOnClickListener { clearCompleted() }
    }

    private fun clearCompleted() {
        val completed = TodoStore.get(this).all().filter { it.completedAt != null }
        if (completed.isEmpty()) { toast("没有已完成的待办"); return }
        AlertDialog.Builder(this)
            .setTitle("清理已完成？")
            .setMessage("将删除 ${completed.size} 条。")
            .setNegativeButton("取消", null)
            .setPositiveButton("清理") { _, _ ->
                val appContext = applicationContext
                Io.run {
                    var done = 0
                    for (todo in completed) {
                        try {
                            Sync.delete(appContext, todo)
                            Reminders.forget(appContext, todo.id)
                            done++
                        } catch (_: Exception) {}
                    }
                    Io.ui { toast("已清理 $done 条") }
                }
            }
            .show()
    }
}
