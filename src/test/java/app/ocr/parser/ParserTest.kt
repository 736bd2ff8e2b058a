/*
 * Drives each document parser of the scan screen under Robolectric and reads back what the screen
 * returns. A ScanActivity is built from a ScanConfig that carries the recognize type. A fake
 * OCRResult, with one stacked box per line, is handed to the parser chosen for that type, and once
 * the main looper idles the activity's result intent is parsed as JSON. Most document tests check
 * the fields of a whole document, then check that a cut or altered copy gives no result at all.
 * The static ScanActivity.lastFinishTime is zeroed before each hand-over that should end in a
 * result, and the last two tests reach their result through synthetic taps.
 */
package app.ocr.parser

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.alibaba.fastjson.JSONObject
import com.xt.ocr.sdk.config.ScanConfig
import com.xt.ocr.sdk.ui.ScanActivity
import com.xt.ocr.vision.OCRResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Document parsers as the scan screen joins them: the activity for a recognize type sets its result handler on every
 * parser, the analyzer hands the parser the engine's lines (joined as ScanAnalyzer passes them), and a match ends as
 * the activity's JSON result.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParserTest {
    /**
     * Stands in for the camera image on every parse. Its 300 px width holds each box's x range of
     * 10 to 290, and the export test checks that it is written to the file behind imagePath.
     */
    private val frame = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)

    /** The business licence parser counts frames across scans; a new scan starts from zero. */
    @Before
    fun freshBusinessLicenceCount() = BusinessLicenseParser.getInstance().clearToStart()

    /**
     * The optional configure block runs on the builder after the recognize type is set, so a test
     * can add keywords, tags or a customer token to the same config.
     */
    private fun scan(type: Int, configure: ScanConfig.Builder.() -> Unit = {}): ScanActivity {
        val config = ScanConfig.Builder().setRecognizeType(type).apply(configure).builder()
        val intent = Intent(RuntimeEnvironment.getApplication(), ScanActivity::class.java)
            .putExtra("INTENT_KEY_CONFIG_MODEL", config)
        // setup() takes the activity through create, start and resume, so the activity is running
        // before any OCR result is handed to a parser.
        return Robolectric.buildActivity(ScanActivity::class.java, intent).setup().get()
    }

    /** The engine's result: one box per line, lines stacked top to bottom. */
    private fun ocr(vararg lines: String) = OCRResult().apply {
        mText = arrayOf(*lines)
        mBoxes = Array(lines.size) { i -> val y0 = 10 + i * 30; intArrayOf(10, y0, 290, y0, 290, y0 + 25, 10, y0 + 25) }
        // Called once the text and boxes are set; the parser calls read r.mResult and r.mIdResult,
        // which this helper never assigns itself.
        initialized()
    }

    private fun resultOf(activity: ScanActivity): JSONObject? {
        // Runs the main thread's queued work first, so a result the activity posts there is in
        // place before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Null when no result intent is set or when it lacks the success extra, which is what each
        // assertNull relies on.
        return shadowOf(activity).resultIntent?.getStringExtra("INTENT_KEY_RESULT_SUCCESS")?.let { JSONObject.parseObject(it) }
    }

    /** One live frame with these OCR lines on the scan screen for [type], handed over as ScanAnalyzer.analyze does. */
    private fun parse(type: Int, vararg lines: String): JSONObject? {
        // The activity is created before the OCR result is handed over, since it is the activity
        // that turns a parser's match into its result.
        val activity = scan(type)
        val r = ocr(*lines)
        // Zeroed on every call, so this scan does not start from a finish time that an earlier
        // scan in the same JVM left in the static field.
        ScanActivity.lastFinishTime = 0
        // Each recognize type reaches its own parser entry point; a type with no branch here, such
        // as 6, hands nothing over and yields null.
        when (type) {
            0 -> OcrResultExporter.instance.exportResult(frame, r)
            // A front-side match ends the frame; only when the front parse returns false is the
            // same text tried as a foreign permanent resident card.
            1 -> if (!ForeignIdCardParser.getInstance().parseIdCardFront(r.mIdResult, frame, r))
                ForeignIdCardParser.getInstance().parseForeignIdCard(r.mIdResult, frame, r)
            2 -> ForeignIdCardParser.getInstance().parseIdCardBack(r.mIdResult, frame, r)
            // The plate is looked for in mResult first, and in mIdResult only if that returns
            // false.
            3 -> if (!LicensePlateProcessor.getInstance().recognize(r.mResult, frame, r, false))
                LicensePlateProcessor.getInstance().recognize(r.mIdResult, frame, r, false)
            4 -> BankCardBins.getInstance().recognize(r.mResult, frame, r)
            5 -> BusinessLicenseParser.getInstance().parse(r.mResult, frame, r)
            7 -> CardNameTable.getInstance().parse(r.mResult, frame, r)
            8 -> InvoiceProcessor.instance.parseInvoice(r.mResult, frame, r)
            9 -> VinParser.instance.parse(r.mResult, frame, r, false)
            10 -> DrivingLicenseParser.instance.parseDrivingLicense(r.mResult, frame, r, false)
            11 -> MobilePhoneParser.instance.parse(r.mResult, frame, r)
            12 -> BicyclePlateParser.instance.parse(r.mResult, frame, r)
            13 -> FlightTicketParser.instance.parse(r.mResult, frame, r, false)
        }
        return resultOf(activity)
    }

    /**
     * Reads each key in order with getString, so a missing field shows up as a null in the
     * compared list instead of as an exception.
     */
    private fun JSONObject.fields(vararg keys: String) = keys.map { getString(it) }

    @Test
    fun theOcrScanExportsEveryLineWithItsBoxAndTheImage() {
        // Two lines become two text items in the same order, and the second line's box is the one
        // checked.
        val result = parse(0, "上海市徐汇区漕溪北路88号", "电话 021-64381234")!!
        val items = result.getJSONArray("textItems").map { it as JSONObject }
        assertEquals(listOf("上海市徐汇区漕溪北路88号", "电话 021-64381234"), items.map { it.getString("text") })
        val corners = listOf("firstPoint", "secondPoint").map { items[1].getJSONObject(it) }
        assertEquals(listOf(10, 40, 290, 65), corners.flatMap { listOf(it.getIntValue("x"), it.getIntValue("y")) })
        // imagePath is a URI, and the frame must have been written to a non-empty file at its
        // path.
        assertTrue(File(Uri.parse(result.getString("imagePath")).path!!).length() > 0)
    }

    @Test
    fun idCardFront() {
        val card = arrayOf("姓名张三", "性别男民族汉", "出生1990年1月2日", "住址北京市朝阳区建国路", "1号院3号楼2单元101室",
            "公民身份号码110101199001021234")
        val result = parse(1, *card)!!
        assertEquals(listOf("张三", "男", "汉", "1990年1月2日", "110101199001021234"),
            result.fields("name", "sex", "nation", "birthday", "idNo"))
        // The address is read from two OCR lines and only its joined end is compared; the value
        // itself serves as the failure message.
        assertTrue(result.getString("address"), result.getString("address").endsWith("北京市朝阳区建国路1号院3号楼2单元101室"))
        // headIcon and imagePath are only checked for presence.
        assertTrue(result.containsKey("headIcon") && result.containsKey("imagePath"))
        // the number half out of the frame
        assertNull(parse(1, *card.sliceArray(0..4), "公民身份号码1101011990010212"))
    }

    @Test
    fun foreignPermanentResidentCard() {
        val card = arrayOf("中华人民共和国外国人永久居留身份证", "姓名/Name", "WANG DAVID", "性别/Sex", "男/M",
            "出生日期/Date of Birth", "1985.03.15", "国籍/Nationality 美国/USA", "有效期限/Period of Validity",
            "2023.12.01-2033.12.01", "证件号码/Card No.", "933840198503150012")
        // Labels and values here are separate OCR lines, and each field is expected with its label
        // text removed.
        assertEquals(listOf("933840198503150012", "WANG DAVID", "男/M", "1985.03.15", "2023.12.01-2033.12.01"),
            parse(1, *card)!!.fields("idNo", "name", "sex", "birthday", "validDate"))
        // The same card with the validity line cut to 2023.12.01-2033 gives no result.
        assertNull(parse(1, *card.sliceArray(0..8), "2023.12.01-2033", *card.copyOfRange(10, 12)))
    }

    @Test
    fun idCardBack() {
        val back = arrayOf("中华人民共和国", "居民身份证", "签发机关北京市公安局朝阳分局", "有效期限2015.03.01-2035.03.01")
        // The issuing office and the validity period share a line with their labels and come back
        // without them.
        assertEquals(listOf("北京市公安局朝阳分局", "2015.03.01-2035.03.01"), parse(2, *back)!!.fields("issueOrg", "validPeriod"))
        // A validity period cut off at 2035.0 gives no result.
        assertNull(parse(2, *back.sliceArray(0..2), "有效期限2015.03.01-2035.0"))
    }

    @Test
    fun licencePlateReadsALetterOAfterTheThirdCharacterAsZero() {
        val result = parse(3, "沪A·5O123")!!
        // The middle dot is dropped and the O after 沪A5 is read as 0, giving 沪A50123.
        assertEquals("沪A50123", result.getString("licensePlate"))
        assertEquals(3, result.getIntValue("licensePlateType"))
        // With one character fewer, the plate is rejected.
        assertNull(parse(3, "沪A·5O12"))
    }

    @Test
    fun bankCardNumberMustPassLuhnAndItsBinNamesTheBank() {
        // The spaces between digit groups are removed from the card number.
        assertEquals(listOf("6222021001123456789", "中国工商银行"),
            parse(4, "6222 0210 0112 3456 789", "12/28", "ZHANG SAN")!!.fields("bankCardNo", "bankName"))
        // Only the last digit differs, 9 against 8, which breaks the Luhn checksum. So no result
        // is set, even though the expiry and name lines are unchanged.
        assertNull(parse(4, "6222 0210 0112 3456 788", "12/28", "ZHANG SAN"))
    }

    @Test
    fun businessLicence() {
        val licence = arrayOf("营业执照", "统一社会信用代码", "91110105MA01ABCD2X", "名称北京示例科技有限公司",
            "注册资本壹佰万元整", "类型有限责任公司(自然人投资或控股)", "成立日期2018年03月15日", "法定代表人张三",
            "营业期限2018年03月15日至2038年03月14日", "住所北京市朝阳区建国路1号", "经营范围技术开发、技术咨询；销售电子产品。",
            "登记机关", "2018年03月20日")
        val result = parse(5, *licence)!!
        assertEquals(listOf("91110105MA01ABCD2X", "北京示例科技有限公司", "有限责任公司(自然人投资或控股)", "壹佰万元整",
            "2018年03月15日", "2018年03月15日至2038年03月14日", "张三", "北京市朝阳区建国路1号"),
            result.fields("socialCreditCode", "businessName", "businessType", "registerMoney", "createDate", "validDate",
                "legalPeople", "businessAddress"))
        // The business area only has to contain its text, so characters the parser keeps around it
        // do not fail the test.
        assertTrue(result.getString("businessArea").contains("技术开发、技术咨询；销售电子产品"))
        // the top of the licence, with the credit code, out of the frame
        assertNull(parse(5, *licence.copyOfRange(3, licence.size)))
    }

    @Test
    fun securityGuardCard() {
        val card = arrayOf("保安员证", "姓名张三", "性别男", "公民身份号码110101199001021234", "编号京1100123456",
            "发证机关北京市公安局", "发证日期2020年06月01日")
        assertEquals(listOf("张三", "男", "110101199001021234", "京1100123456", "北京市公安局", "2020年06月01日"),
            parse(7, *card)!!.fields("name", "sex", "idNo", "cardNo", "issueOrg", "issueDate"))
        // The same card without its 编号 line gives no result.
        assertNull(parse(7, *card.filter { !it.startsWith("编号") }.toTypedArray()))
    }

    @Test
    fun invoice() {
        val invoice = arrayOf("北京增值税电子普通发票", "发票代码：011002100111", "发票号码：12345678", "开票日期：2024年05月06日",
            "校验码：12345 67890 12345 67890", "购买方 名称：北京示例科技有限公司", "纳税人识别号：91110105MA01ABCD2X",
            "*信息技术服务*软件开发服务", "1000.00", "6%", "60.00", "价税合计（大写）壹仟零陆拾圆整", "（小写）¥1060.00",
            "销售方 名称：上海样例信息有限公司", "纳税人识别号：91310115MA1K3XYZ7Q")
        val result = parse(8, *invoice)!!
        // The verification code's four five-digit groups come back joined into one 20-digit
        // string. The amount in words and the 6% rate are returned as printed.
        assertEquals(listOf("011002100111", "12345678901234567890", "2024年05月06日", "北京示例科技有限公司", "91110105MA01ABCD2X",
            "上海样例信息有限公司", "91310115MA1K3XYZ7Q", "壹仟零陆拾圆整", "6%"),
            result.fields("invoiceCode", "VerificationCode", "invoiceDate", "purchaserName", "purchaserTIN", "sellerName",
                "sellerTIN", "priceUpper", "taxRate"))
        // price is the lower-case total, ¥1060.00, read as a number.
        assertEquals(1060f, result.getFloatValue("price"))
        // Without the 校验码 line the invoice gives no result.
        assertNull(parse(8, *invoice.filter { !it.startsWith("校验码") }.toTypedArray()))
    }

    @Test
    fun vinMustCarryItsCheckDigit() {
        assertEquals("LSVAU218XN2183294", parse(9, "车辆识别代号", "LSVAU218XN2183294")!!.getString("vin"))
        // This VIN differs only in its 16th character, 9 against 8, so its check character X in
        // position 9 no longer matches.
        assertNull(parse(9, "车辆识别代号", "LSVAU218XN2183284"))
    }

    @Test
    fun vehicleLicence() {
        val licence = arrayOf("中华人民共和国机动车行驶证", "号牌号码", "京A12345", "车辆类型", "小型轿车", "所有人", "张三",
            "住址", "北京市朝阳区建国路1号", "使用性质", "非营运", "品牌型号", "大众汽车牌SVW71810KJ", "车辆识别代号",
            "LSVAU218XN2183294", "发动机号码", "BYJ123456", "注册日期", "2018-03-15", "发证日期", "2018-03-20")
        // Each value is the line after its label, and the fields come back in the listed order of
        // keys.
        assertEquals(listOf("LSVAU218XN2183294", "京A12345", "小型轿车", "张三", "北京市朝阳区建国路1号", "大众汽车牌SVW71810KJ",
            "BYJ123456", "2018-03-15", "2018-03-20"),
            parse(10, *licence)!!.fields("vin", "licensePlate", "vehicleType", "owner", "address", "bandType", "engineNo",
                "registerDate", "issueDate"))
        // the plate unreadable
        assertNull(parse(10, *licence.map { if (it == "京A12345") "京A1" else it }.toTypedArray()))
        // issued on its register date
        assertEquals(listOf("2018-03-15", "2018-03-15"),
            parse(10, *licence.map { if (it == "2018-03-20") "2018-03-15" else it }.toTypedArray())!!.fields("registerDate", "issueDate"))
    }

    /** With its permissions granted the scan screen opens on a host that has no back camera. */
    @Test
    fun theScanScreenOpensWithoutABackCamera() {
        // Both permissions are granted on the application before the activity is built; the test
        // then only checks that a preview size was chosen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            android.Manifest.permission.CAMERA, android.Manifest.permission.READ_MEDIA_IMAGES)
        assertTrue(scan(11).cameraHelper.previewSize != null)
    }

    @Test
    fun mobileNumberWrittenInGroups() {
        // The digits of 138-1234-5678 are joined without the dashes.
        assertEquals("13812345678", parse(11, "联系人：王五", "手机：138-1234-5678")!!.getString("phoneNo"))
        // A landline number written in groups is not taken as a mobile number.
        assertNull(parse(11, "联系人：王五", "电话：010-8888 6666"))
    }

    @Test
    fun bicyclePlateOnTwoLines() {
        // The province-and-letter part and the five digits sit on separate lines and come back
        // joined.
        assertEquals("苏E68295", parse(12, "苏E", "68295")!!.getString("bicyclePlate"))
        // The same plate written on one line is not matched.
        assertNull(parse(12, "苏E68295"))
    }

    @Test
    fun boardingPass() {
        val pass = arrayOf("登机牌 BOARDING PASS", "航班 FLIGHT", "CA1234", "日期 DATE", "15MAR", "座位号 SEAT", "32A",
            "登机时间 BOARDING TIME", "0945")
        assertEquals(listOf("CA1234", "15MAR", "32A", "0945"),
            parse(13, *pass)!!.fields("flightNo", "flightDate", "seatNo", "flightTime"))
        // Without the seat line the pass gives no result.
        assertNull(parse(13, *pass.filter { it != "32A" }.toTypedArray()))
    }

    /**
     * Both downTime and eventTime are 0, and the event goes straight to the view rather than
     * through a window.
     */
    private fun touch(view: View, action: Int, x: Int, y: Int) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x.toFloat(), y.toFloat(), 0))

    /** A finger's tap; the plate keyboard ignores a second touch within 100 ms. */
    private fun tap(view: View, at: Rect) {
        touch(view, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY())
        touch(view, MotionEvent.ACTION_UP, at.centerX(), at.centerY())
        // Waits past the keyboard's 100 ms window so that the next tap is not dropped as a repeat.
        Thread.sleep(120)
        // Draws the view again after each tap, as the tests also do once before reading any key
        // bounds.
        draw(view)
    }

    /**
     * The bitmap takes the view's current size, so the view must already be laid out with a
     * non-zero width and height, or createBitmap throws.
     */
    private fun draw(view: View) = view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))

    @Test
    fun customLicenceOpensThePickViewAndAPickedLineComesBackUnderItsTag() {
        // The keywords are joined with ###. The scan is configured with them and with two tags, of
        // which only 姓名 is assigned below.
        val keyWords = "健康证###体检日期"
        val activity = scan(6) {
            setCustomizeKeyWords(keyWords)
            setCustomizeTags("""[{"typeName":"姓名","typeTag":"name"},{"typeName":"编号","typeTag":"certNo"}]""")
        }
        val pick = activity.pickView
        val parser = CustomLicenseParser.instance
        val other = ocr("驾驶证", "姓名：李四")
        // A text holding neither 健康证 nor 体检日期 is not matched, and the pick view stays hidden.
        assertFalse(parser.parse(keyWords, other.mResult, keyWords, frame, other))
        assertEquals(View.GONE, pick.visibility)

        val card = ocr("健康证", "姓名：李四", "性别：女", "体检日期：2024年05月06日", "编号：440300202405060123")
        // A text with both keywords matches; the pick view shows only after the main looper idles,
        // so it is made visible through posted work.
        assertTrue(parser.parse(keyWords, card.mResult, keyWords, frame, card))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, pick.visibility)
        // Drawn once before any bounds are read from its text boxes and option items.
        draw(pick)

        // tap the name line, slide onto the tag "姓名", confirm with the panel's OK, then the view's OK
        tap(pick, pick.textBoxes.first { it.tag == "姓名：李四" }.bounds)
        // The pick slides from the tapped line onto the tag's area without lifting, and the
        // panel's OK then confirms it.
        val tag = pick.optionItems.first { it.value == "name" }.area
        touch(pick, MotionEvent.ACTION_MOVE, tag.centerX(), tag.centerY())
        tap(pick, pick.optionItems.first { it.value == "OK" }.area)
        // Zeroed just before the tap that ends with a result.
        ScanActivity.lastFinishTime = 0
        // A 100 px square at the view's right edge, starting at its vertical middle, is where the
        // view's own OK is tapped.
        tap(pick, Rect(pick.width - 100, pick.height / 2, pick.width, pick.height / 2 + 100))

        val result = resultOf(activity)!!
        assertEquals("姓名：李四", result.getString("name"))
        // certNo was offered as a tag but never assigned, so it is absent, while the image is
        // still returned.
        assertTrue(result.containsKey("imagePath") && !result.containsKey("certNo"))
    }

    /** On the default 320x470 screen the album icon covers the manual-input button; a phone-sized screen. */
    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    fun plateKeyboardTypesAPlate() {
        // Type 3 with a customer token; the plate keyboard is expected to show once the main
        // looper idles.
        val activity = scan(3) { setCustomerToken("customer_1") }
        val keyboard = activity.lpMaskView
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, keyboard.visibility)
        draw(keyboard)

        // Opens manual input, then the province row, where 京 is chosen.
        tap(keyboard, keyboard.manualInputRect)
        tap(keyboard, keyboard.provinceKeys.first { it.label == "京" }.bounds)
        // The ← key deletes the 6 just typed, so A, 1, 2, 3, 4 and then 5 leave 京A12345.
        for (key in listOf("A", "1", "2", "3", "4", "6", "←", "5")) tap(keyboard, keyboard.plateKeys.first { it.label == key }.bounds)
        ScanActivity.lastFinishTime = 0
        tap(keyboard, keyboard.okRect)

        assertEquals("京A12345", resultOf(activity)!!.getString("licensePlate"))
    }
}
