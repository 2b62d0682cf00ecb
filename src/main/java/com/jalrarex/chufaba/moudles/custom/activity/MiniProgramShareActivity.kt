/*
 * Shares a WeChat mini-program card into a chat, with a thumbnail taken from an icon URL in the
 * intent or, failing that, the launcher icon. The activity has no layout of its own. onCreate
 * creates and registers the WeChat API, leaves early if WeChat is missing, and then resolves a
 * bitmap. That bitmap goes to shareByMimiProgram, which reads the remaining extras, sends the
 * request and finishes. Callers start it through the companion enter overloads, which put the
 * extras the share step reads back.
 */
package com.jalrarex.chufaba.moudles.custom.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils

import com.jalrarex.chufaba.R
import com.jalrarex.chufaba.moudles.custom.utils.BitmapUtils
import com.jalrarex.chufaba.moudles.custom.view.NetworkImageView
import com.jalrarex.chufaba.util.ToastUtils
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class MiniProgramShareActivity : AppCompatActivity() {

    var wxApi: IWXAPI? = null
    /**
     * Byte limit passed to BitmapUtils.bitmapBytes for the thumbnail: 128*1024 = 131072 bytes.
     */
    val MAX_IMAGE_SIZE = 128*1024

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
        wxApi!!.registerApp("YOUR_WECHAT_APP_ID")
        // Without WeChat there is nothing to send to, so the activity shows a toast and finishes
        // before any download starts; the return stops the rest of onCreate.
        if (!wxApi!!.isWXAppInstalled) {
            ToastUtils.showMessage("您还没有安装微信客户端哦~")
            finish()
            return
        }
        val iconUrl = intent.getStringExtra("iconUrl")
        // A null or empty icon URL skips the download and shares at once with the launcher icon.
        if (TextUtils.isEmpty(iconUrl)) {
            shareByMimiProgram(BitmapUtils.drawableToBitmap(resources.getDrawable(R.drawable.ic_launcher)))
            return
        }
        NetworkImageView.downloadImage(this, iconUrl, true, object: NetworkImageView.DownloadListener {
            override fun downloadFinish(bitmap: Bitmap?) {
                // A null or recycled bitmap, like a download failure below, falls back to the
                // launcher icon, so every download outcome ends in a share.
                if (bitmap == null || bitmap.isRecycled) {
                    shareByMimiProgram(BitmapUtils.drawableToBitmap(resources.getDrawable(R.drawable.ic_launcher)))
                } else {
                    shareByMimiProgram(bitmap)
                }
            }

            override fun downloadFailure(throwable: Throwable) {
                shareByMimiProgram(BitmapUtils.drawableToBitmap(resources.getDrawable(R.drawable.ic_launcher)))
            }
        })
    }

    fun shareByMimiProgram(bitmap: Bitmap) {
        val xcxId = intent?.getStringExtra("xcxId")
        // A missing or empty xcxId extra, as left by the enter overload without it, falls back to
        // the default id.
        val xid = if (TextUtils.isEmpty(xcxId)) "YOUR_MINI_PROGRAM_ORIGINAL_ID" else xcxId
        val miniProgramObj = WXMiniProgramObject()
        miniProgramObj.userName = xid //小程序原始id
        miniProgramObj.path = intent?.getStringExtra("path") //小程序页面路径
        miniProgramObj.webpageUrl = "http://m.example"

        val msg = WXMediaMessage(miniProgramObj)
        msg.title = intent!!.getStringExtra("title") // 小程序消息title
        msg.description = "" // 小程序消息desc

        msg.thumbData = BitmapUtils.bitmapBytes(bitmap, MAX_IMAGE_SIZE)

        val req = SendMessageToWX.Req()
        // The current time in milliseconds keeps the transaction string distinct between requests.
        req.transaction = "webpage" + System.currentTimeMillis()
        req.message = msg
        // WXSceneSession sends the card to a chat conversation.
        req.scene = SendMessageToWX.Req.WXSceneSession
        wxApi!!.sendReq(req)
        // The activity exists only to issue the request, so it closes right after sending.
        finish()
    }

    companion object {

        fun enter(context: Context, path: String?, title: String?, iconUrl: String?) {
            val intent = Intent(context, MiniProgramShareActivity::class.java)
            intent.putExtra("path", path)
            intent.putExtra("title", title)
            intent.putExtra("iconUrl", iconUrl)
            context.startActivity(intent)
        }

        /**
         * Same as the overload above, but also puts xcxId to override the default mini-program id.
         */
        fun enter(context: Context, xcxId: String?, path: String?, title: String?, iconUrl: String?) {
            val intent = Intent(context, MiniProgramShareActivity::class.java)
            intent.putExtra("xcxId", xcxId)
            intent.putExtra("path", path)
            intent.putExtra("title", title)
            intent.putExtra("iconUrl", iconUrl)
            context.startActivity(intent)
        }
    }

}
