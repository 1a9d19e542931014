/*
 * Builds the single AppContainer at process start and tells its realtime part whether the whole
 * process is in the foreground. It also supplies Coil with the app-wide image loader and its cache
 * limits.
 */
package com.pelvotra.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.pelvotra.app.data.AppContainer

/**
 * Application 入口：持有手动依赖注入容器（AppContainer），并跟踪进程前后台状态。
 */
class PelvotraApplication : Application(), ImageLoaderFactory {
    /**
     * Assigned only in onCreate, so reading it before Application.onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // 监听整个进程的前后台切换，并告知 realtime
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            // ProcessLifecycleOwner sends onStart when the first activity starts and onStop, after
            // a short delay, once the last one stops.
            override fun onStart(owner: LifecycleOwner) {
                container.realtime.setForeground(true)
            }

            override fun onStop(owner: LifecycleOwner) {
                container.realtime.setForeground(false)
            }
        })
    }

    /**
     * Memory cache takes up to 15% of app memory. Disk cache takes 256 MiB (268,435,456 bytes)
     * under cacheDir/image_cache and ignores server cache headers.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.15).build() }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(256L * 1024 * 1024)
                    .build()
            }
            .respectCacheHeaders(false)
            .crossfade(true)
            .build()
}
