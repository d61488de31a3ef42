/*
 * Tests of updating: the manual check from the 我的 tab, a download that is verified against the
 * manifest's sha256 before the installer gets it, the up-to-date and failed replies, the check
 * made at start, and VersionChecker's walk through its manifests. The stub serves the manifest and
 * m.apk from each test's data.
 */
package com.telravel.merchant

import com.telravel.merchant.data.VersionChecker
import com.telravel.merchant.data.VersionChecker.CheckResult
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateTest : AppTest() {

    private fun openMine(update: String?) {
        startStub(TestData.shop(update = update))
        storedLogin()
        // Marking a check as just done keeps the start-up check from running, so only the tapped
        // check shows anything.
        session.lastUpdateCheck = System.currentTimeMillis()
        launch()
        tap("我的")
    }

    @Test
    fun aNewerVersionIsDownloadedAndHandedToTheInstaller() {
        // versionCode 7 is above the installed 6 shown on the 我的 tab, so an update is offered.
        openMine(TestData.update(7))
        tap("检查更新")
        shown("发现新版本 v9.9")
        shown("新东西")
        // m.apk is a few bytes, and the stub rounds the size up to whole MB with (n + 2^20 − 1)
        // shr 20, which gives 1 for any n from 1 to 1 MiB.
        shown("安装包约 1 MB")
        tap("下载并安装")
        val install = nextStarted()
        assertEquals("application/vnd.android.package-archive", install.type)
        // The saved file is named after the versionCode and handed to the installer as a content
        // URI.
        assertEquals("content://com.telravel.merchant.fileprovider/updates/merchant-7.apk", install.dataString)
        absent("发现新版本")
    }

    @Test
    fun aChangedApkIsRefused() {
        val data = TestData.update(7)
        openMine(data)
        tap("检查更新")
        // m.apk is rewritten after the manifest gave the sha256 of the old bytes, so the
        // downloaded bytes no longer match.
        File(tmp.root, "m.apk").writeText("tampered bytes")
        tap("下载并安装")
        shown("安装包校验失败，已删除，请稍后重试")
        assertNull(nextStarted())
        assertFalse(File(app.cacheDir, "updates/merchant-7.apk").exists())
    }

    @Test
    fun upToDateAndFailureAreTold() {
        openMine(TestData.update(6))
        tap("检查更新")
        toastShown("已是最新版本")
        closeAll()
        // With no update section, the stub answers 404 to every update URL, so the check fails.
        openMine(null)
        tap("检查更新")
        toastShown("检查更新失败，稍后再试")
    }

    @Test
    fun theStartChecksAtMostOnceADayAndAForcedUpdateStays() {
        // No check time is stored, so the launch runs the start check. A forced update offers no
        // way to put it off.
        startStub(TestData.shop(update = TestData.update(7, force = true)))
        launchLoggedIn()
        shown("发现新版本 v9.9")
        shown("这个版本需要更新后才能继续使用。")
        absent("以后再说")
        assertTrue(System.currentTimeMillis() - session.lastUpdateCheck < 60_000)
        // A second launch within the day skips the check, so no dialog appears even for a forced
        // update.
        launch()
        absent("发现新版本")
    }

    @Test
    fun versionCheckerFallsBackToTheSecondManifest() {
        // Without the first manifest URL that URL gets 404, and the second one answers.
        startStub(TestData.shop(update = TestData.update(7, manifests = VersionChecker.MANIFESTS.drop(1))))
        val r = runBlocking { VersionChecker.check() }
        assertEquals("9.9", (r as CheckResult.Has).remote.versionName)
        assertEquals("https://www.merchant-site.example/download/m.apk", r.remote.url)
        closeAll()
        // With no manifest served at all, every URL gets 404 and check returns Failed.
        startStub(TestData.shop(update = TestData.update(7, manifests = emptyList())))
        assertEquals(CheckResult.Failed, runBlocking { VersionChecker.check() })
    }
}
