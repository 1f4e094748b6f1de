/*
 * Shows the pages and artwork of document components parsed from JSON in Compose, loading each
 * page image from a shared RuntimeImageCache. runtimeImageMedia picks the image entries of a
 * component. RuntimeDocument uses them to show a title, an expand toggle, a pager and the current
 * page through RuntimeDocumentImage. That composable, and RuntimeArtwork, get their bitmap through
 * runtimeDocumentBitmap, which yields null while loading and then a Result. Both show a waiting
 * text for null, the exception message on failure, and the image on success.
 */
package `fun`.willow.twofish.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The limit is in bytes because sizeOf returns byteCount, so a 1000x1000 ARGB_8888 bitmap of
 * 4,000,000 bytes leaves room for 16 such bitmaps before older ones are evicted.
 */
private const val RuntimeImageCacheBytes = 64 * 1024 * 1024

// Decoded images of the prepared resources, kept by asset id within RuntimeImageCacheBytes.
class RuntimeImageCache(private val resources: RuntimeResources) {
    private val bitmaps = object : LruCache<String, Bitmap>(RuntimeImageCacheBytes) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /**
     * Decodes on the IO dispatcher. A cached id is returned without touching the file. A missing
     * file or a failed decode becomes a failed Result instead of a thrown exception.
     */
    suspend fun read(assetId: String): Result<Bitmap> = withContext(Dispatchers.IO) {
        runCatching {
            bitmaps.get(assetId) ?: resources.file(assetId).let { file ->
                check(file.isFile) { "原图尚未准备好" }
                val bitmap = BitmapFactory.decodeFile(file.path) ?: error("原图无法读取")
                bitmaps.put(assetId, bitmap)
                bitmap
            }
        }
    }
}

/**
 * Keeps media order. A component without a media array yields an empty list, and an entry without
 * mimeType throws from getString.
 */
internal fun runtimeImageMedia(component: JSONObject):List<JSONObject>{
    val media=component.optJSONArray("media")?:return emptyList()
    return List(media.length(),media::getJSONObject).filter{it.getString("mimeType").startsWith("image/")}
}

@Composable
internal fun RuntimeDocument(
    component:JSONObject,
    api:String,
    token:String,
    identity:String,
    images:RuntimeImageCache,
    initiallyExpanded:Boolean=false
){
    val text=component.getString("text")
    val componentId=component.getString("componentId")
    // Keyed on identity and componentId, so showing another component or identity resets the
    // toggle to initiallyExpanded.
    val expanded=remember(identity,componentId){mutableStateOf(initiallyExpanded)}
    val pages=runtimeImageMedia(component)
    // The first line of text is the title and the rest is the body. "Title\nBody" gives "Title"
    // and "Body", and text with no newline gives an empty body through the "" default.
    Text(text.substringBefore('\n'),style=MaterialTheme.typography.titleMedium)
    TextButton({expanded.value=!expanded.value}){Text(if(expanded.value)"收起资料" else "阅读资料")}
    if(!expanded.value) return
    // Only an exact "audio/wav" type shows the notice.
    if(component.optJSONArray("media")?.let{m->(0 until m.length()).any{m.getJSONObject(it).getString("mimeType")=="audio/wav"}}==true)Text("音频由主持统一播放")
    // Without image pages the body text is shown in place of the pager, and nothing below runs.
    if(pages.isEmpty()){Text(text.substringAfter('\n',""));return}
    // pages is non-empty from here on. The buttons only move page within 0..lastIndex.
    var page by remember(componentId,identity){mutableIntStateOf(0)}
    Row(horizontalArrangement=Arrangement.spacedBy(12.dp)){
        TextButton({page--},enabled=page>0){Text("上一页")}
        // The shown page number is 1-based, so index 0 of three pages reads 1 / 3.
        Text("第 ${page+1} / ${pages.size} 页")
        TextButton({page++},enabled=page<pages.lastIndex){Text("下一页")}
    }
    val selected=pages[page]
    // Restart the image loader whenever the session or the shown page changes.
    key(api,token,component.getString("documentId"),selected.getString("assetId")){
        RuntimeDocumentImage(api,token,component.getString("documentId"),selected.getString("assetId"),page+1,images)
    }
    // The text reference has its own toggle, reset by the same keys as the expand state.
    val showText=remember(componentId,identity){mutableStateOf(false)}
    TextButton({showText.value=!showText.value}){Text(if(showText.value)"收起文字参考" else "查看文字参考")}
    if(showText.value)Text(text.substringAfter('\n',""))
}

@Composable
private fun RuntimeDocumentImage(api:String,token:String,document:String,asset:String,page:Int,images:RuntimeImageCache){
    val value by runtimeDocumentBitmap(api,token,document,asset,images)
    Text("第 $page 页")
    val bitmap=value?.getOrNull()
    // Keyed on asset, so moving to another page closes fullscreen.
    val full=remember(asset){mutableStateOf(false)}
    if(bitmap!=null){
        TextButton({full.value=true}){Text("全屏查看原图")}
        Image(bitmap.asImageBitmap(),"原资料第 $page 页",Modifier.fillMaxWidth(),contentScale=ContentScale.FillWidth)
        if(full.value){
            // Turning off the platform default width lets the dialog cover the screen. Dismissing
            // it or pressing close clears the flag.
            Dialog({full.value=false},DialogProperties(usePlatformDefaultWidth=false)){
                Surface(Modifier.fillMaxSize()){Column(Modifier.fillMaxSize().padding(16.dp)){
                    TextButton({full.value=false}){Text("关闭")}
                    BoxWithConstraints(Modifier.fillMaxSize()){
                        val enlarged=Modifier.verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState())
                        // The image is twice the box width and scales its height to match, so a
                        // 360dp box gives a 720dp image that scrolls both ways.
                        Column(enlarged){Image(bitmap.asImageBitmap(),"放大原资料第 $page 页",Modifier.width(this@BoxWithConstraints.maxWidth*2),contentScale=ContentScale.FillWidth)}
                    }
                }}
            }
        }
    }else Text(value?.exceptionOrNull()?.message?:"正在读取原图…")
}

@Composable
private fun runtimeDocumentBitmap(api:String,token:String,document:String,asset:String,images:RuntimeImageCache)=
    produceState<Result<Bitmap>?>(null,api,token,document,asset,images){value=images.read(asset)}

@Composable
internal fun RuntimeArtwork(
    component:JSONObject,api:String,token:String,images:RuntimeImageCache,modifier:Modifier=Modifier
){
    val document=component.getString("documentId")
    // first() throws if the component has no image media, so callers must pass a component with at
    // least one.
    val asset=runtimeImageMedia(component).first().getString("assetId")
    val value by runtimeDocumentBitmap(api,token,document,asset,images)
    val bitmap=value?.getOrNull()
    // Fit keeps the whole image inside modifier's bounds, unlike the pages, which fill the width.
    if(bitmap!=null)Image(bitmap.asImageBitmap(),"已授权剧本画面",modifier,contentScale=ContentScale.Fit)
    else Box(modifier,contentAlignment=Alignment.Center){Text(value?.exceptionOrNull()?.message?:"正在读取剧本画面…")}
}
