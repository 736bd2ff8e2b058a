/*
 * Routes JavaScript calls for the "aimcbd-pdf-viewer" module to NativePdfViewer instances and
 * converts JS option objects into a typed PdfViewerListener. registerUTSMethod installs one
 * dispatcher that picks a branch by numeric methodId. Id 0 builds a NativePdfViewer around a
 * UniNativeViewElement and registers it with the bridge. Every other id expects args[0] to be such
 * an instance, followed by that method's arguments in a fixed order, so construction must come
 * first. Id 1 feeds a JS options object through createUTSPdfViewerListener. Wrong argument counts
 * and unknown ids throw UTSError before any viewer method runs.
 */
package uts.sdk.modules.aimcbdPdfViewer

import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Holds no instance state. All behaviour sits in the companion, so callers use the class name and
 * never need an instance.
 */
open class UniUTSMethodRegister {
    companion object {

        // Wraps each JS callback once and caches the wrapper on the UTSCallback (fnJS).
        fun createUTSPdfViewerListener(options: UTSJSONObject): PdfViewerListener {
            // The wrappers built below read the callback back out of __options by key each time
            // they are called. They do not keep the UTSCallback they were created from.
            val __options = options;
            return PdfViewerListener(
                onReady = run {
                    var _onReady: ((state: PdfViewerState) -> Unit)? = null;
                    if (__options.hasOwnProperty("onReady") && __options["onReady"] != null) {
                        // If the same UTSCallback object is passed again, for example in a second
                        // setListener call, the existing fnJS is reused. The listener then holds
                        // the same function object as before instead of a fresh wrapper.
                        var fnJS = (__options["onReady"] as UTSCallback).fnJS;
                        if (fnJS == null) {
                            fnJS = fun(state: PdfViewerState){
                                (__options["onReady"] as UTSCallback).invoke(state)
                            };
                            (__options["onReady"] as UTSCallback).fnJS = fnJS;
                        }
                        // On the JVM this cast checks only that fnJS is a one-argument function,
                        // because parameter types are erased. A cached value with a different
                        // parameter type would fail only when it is invoked with a PdfViewerState.
                        _onReady = fnJS as ((state: PdfViewerState) -> Unit);
                    }
                    _onReady
                },
                onState = run {
                    // Follows the same shape as onReady and also receives a PdfViewerState. It is
                    // cached separately under the "onState" key, so either callback can be
                    // supplied without the other.
                    var _onState: ((state: PdfViewerState) -> Unit)? = null;
                    if (__options.hasOwnProperty("onState") && __options["onState"] != null) {
                        var fnJS = (__options["onState"] as UTSCallback).fnJS;
                        if (fnJS == null) {
                            fnJS = fun(state: PdfViewerState){
                                (__options["onState"] as UTSCallback).invoke(state)
                            };
                            (__options["onState"] as UTSCallback).fnJS = fnJS;
                        }
                        _onState = fnJS as ((state: PdfViewerState) -> Unit);
                    }
                    _onState
                },
                onBookmarks = run {
                    // The bookmark array is passed to JS unchanged. No copy or conversion happens
                    // in this wrapper.
                    var _onBookmarks: ((items: UTSArray<PdfBookmarkItem>) -> Unit)? = null;
                    if (__options.hasOwnProperty("onBookmarks") && __options["onBookmarks"] != null) {
                        var fnJS = (__options["onBookmarks"] as UTSCallback).fnJS;
                        if (fnJS == null) {
                            fnJS = fun(items: UTSArray<PdfBookmarkItem>){
                                (__options["onBookmarks"] as UTSCallback).invoke(items)
                            };
                            (__options["onBookmarks"] as UTSCallback).fnJS = fnJS;
                        }
                        _onBookmarks = fnJS as ((items: UTSArray<PdfBookmarkItem>) -> Unit);
                    }
                    _onBookmarks
                },
                onBookmarksJson = run {
                    // Independent of onBookmarks. An options object may supply either one, both or
                    // neither, and each is wrapped only if its own key is present and non-null.
                    var _onBookmarksJson: ((json: String) -> Unit)? = null;
                    if (__options.hasOwnProperty("onBookmarksJson") && __options["onBookmarksJson"] != null) {
                        var fnJS = (__options["onBookmarksJson"] as UTSCallback).fnJS;
                        if (fnJS == null) {
                            fnJS = fun(json: String){
                                (__options["onBookmarksJson"] as UTSCallback).invoke(json)
                            };
                            (__options["onBookmarksJson"] as UTSCallback).fnJS = fnJS;
                        }
                        _onBookmarksJson = fnJS as ((json: String) -> Unit);
                    }
                    _onBookmarksJson
                },
                onFindResult = run {
                    // Receives a PdfFindResult object, unlike the index-based arguments that
                    // method 5 takes. Whatever builds that result from the native find data is
                    // outside this file.
                    var _onFindResult: ((result: PdfFindResult) -> Unit)? = null;
                    if (__options.hasOwnProperty("onFindResult") && __options["onFindResult"] != null) {
                        var fnJS = (__options["onFindResult"] as UTSCallback).fnJS;
                        if (fnJS == null) {
                            fnJS = fun(result: PdfFindResult){
                                (__options["onFindResult"] as UTSCallback).invoke(result)
                            };
                            (__options["onFindResult"] as UTSCallback).fnJS = fnJS;
                        }
                        _onFindResult = fnJS as ((result: PdfFindResult) -> Unit);
                    }
                    _onFindResult
                },
                onError = run {
                    // Takes a plain message string. Method 20 (emitError) passes a string to the
                    // viewer that may reach this handler, but the link is not shown here.
                    var _onError: ((message: String) -> Unit)? = null;
                    if (__options.hasOwnProperty("onError") && __options["onError"] != null) {
                        var fnJS = (__options["onError"] as UTSCallback).fnJS;
                        if (fnJS == null) {
                            fnJS = fun(message: String){
                                (__options["onError"] as UTSCallback).invoke(message)
                            };
                            (__options["onError"] as UTSCallback).fnJS = fnJS;
                        }
                        _onError = fnJS as ((message: String) -> Unit);
                    }
                    _onError
                }
            )
        }


        /**
         * Must run before JS calls any method of the module, because the bridge has no handler for
         * "aimcbd-pdf-viewer" until this registration.
         */
        fun registerUTSMethod() {
            // methodId arrives as a Number and is compared with numberEquals rather than ==, so
            // numerically equal values of different Number subclasses still match a branch.
            UTSBridge.registerUTSMethod("aimcbd-pdf-viewer") { methodId: Number, args: Array<Any?> ->
                when {
                    // Constructor: args holds only the view element, with no instance slot. Its
                    // error message therefore reports args.size as-is, while every later branch
                    // reports args.size - 1.
                    numberEquals(methodId, 0) -> {
                        if (args.size != 1) {
                            throw UTSError("NativePdfViewer.constructor parameters length error, got ${args.size} parameters")
                        }
                        val id = args[0] as UniNativeViewElement
                        // The bridge's registration result goes back to JS as the constructor's
                        // return value. Only ids 0, 14 and 15 return something non-null.
                        return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(NativePdfViewer(id))
                    }

                    // The count excludes the instance slot, so JS may call setListener with zero
                    // or one argument. For example, [viewer] gives 0 and clears the listener,
                    // [viewer, null] also clears it, and [viewer, {onReady}] installs a listener
                    // whose other five slots are null.
                    numberEquals(methodId, 1) -> {
                        when (args.size - 1) {
                            0 -> {
                                (args[0] as NativePdfViewer).setListener(null)
                            }
                            1 -> {
                                (args[0] as NativePdfViewer).setListener(if (args[1] == null) null else createUTSPdfViewerListener(args[1] as UTSJSONObject))
                            }
                            else -> {
                                // An empty args array gives -1 here and also lands in this branch,
                                // so it throws before args[0] is read.
                                throw UTSError("NativePdfViewer.setListener parameters length error, got ${args.size - 1} parameters")
                            }
                        }
                        return@registerUTSMethod null
                    }

                    // Expects the instance plus three numbers: pageCount, page and scale, in that
                    // order. A call with 5 elements reports "got 4 parameters" because the
                    // instance is not counted.
                    numberEquals(methodId, 2) -> {
                        if (args.size != 4) {
                            throw UTSError("NativePdfViewer.onNativeReady parameters length error, got ${args.size - 1} parameters")
                        }
                        val instance = args[0] as NativePdfViewer;
                        val pageCount = args[1] as Number;
                        val page = args[2] as Number;
                        val scale = args[3] as Number;
                        instance.onNativeReady(pageCount, page, scale)
                        return@registerUTSMethod null
                    }

                    // Same argument layout and checks as id 2. Only the target method differs, so
                    // a change to one layout should be matched in the other.
                    numberEquals(methodId, 3) -> {
                        if (args.size != 4) {
                            throw UTSError("NativePdfViewer.onNativeState parameters length error, got ${args.size - 1} parameters")
                        }
                        val instance = args[0] as NativePdfViewer;
                        val pageCount = args[1] as Number;
                        val page = args[2] as Number;
                        val scale = args[3] as Number;
                        instance.onNativeState(pageCount, page, scale)
                        return@registerUTSMethod null
                    }

                    // The bookmarks arrive as one JSON string. Any parsing into items is up to
                    // onNativeBookmarksJson.
                    numberEquals(methodId, 4) -> {
                        if (args.size != 2) {
                            throw UTSError("NativePdfViewer.onNativeBookmarksJson parameters length error, got ${args.size - 1} parameters")
                        }
                        val instance = args[0] as NativePdfViewer;
                        val json = args[1] as String;
                        instance.onNativeBookmarksJson(json)
                        return@registerUTSMethod null
                    }

                    // Needs six slots: the instance, a requestId string, three numbers and a
                    // Boolean. The casts run in order, so a non-Boolean hasNext throws after the
                    // earlier casts succeed but before onNativeFind is called.
                    numberEquals(methodId, 5) -> {
                        if (args.size != 6) {
                            throw UTSError("NativePdfViewer.onNativeFind parameters length error, got ${args.size - 1} parameters")
                        }
                        val instance = args[0] as NativePdfViewer;
                        val requestId = args[1] as String;
                        val current = args[2] as Number;
                        val total = args[3] as Number;
                        val found = args[4] as Number;
                        val hasNext = args[5] as Boolean;
                        instance.onNativeFind(requestId, current, total, found, hasNext)
                        return@registerUTSMethod null
                    }

                    // Takes the source string and a numeric cache version. Both are passed on
                    // unchanged.
                    numberEquals(methodId, 6) -> {
                        if (args.size != 3) {
                            throw UTSError("NativePdfViewer.open parameters length error, got ${args.size - 1} parameters")
                        }
                        val instance = args[0] as NativePdfViewer;
                        val source = args[1] as String;
                        val pdfJsCacheVersion = args[2] as Number;
                        instance.open(source, pdfJsCacheVersion)
                        return@registerUTSMethod null
                    }

                    // Forwards the page number as received, with no range check in this
                    // dispatcher.
                    numberEquals(methodId, 7) -> {
                        if (args.size != 2) {
                            throw UTSError("NativePdfViewer.goPage parameters length error, got ${args.size - 1} parameters")
                        }
                        val instance = args[0] as NativePdfViewer;
                        val pageNumber = args[1] as Number;
                        instance.goPage(pageNumber)
                        return@registerUTSMethod null
                    }

                    // Forwards the ratio unchanged. Any clamping to a range is left to
                    // scrollToRatio.
                    numberEquals(methodId, 8) -> {
                        if (args.size != 2) {
                            throw UTSError("NativePdfViewer.scrollToRatio parameters length error, got ${args.size - 1} parameters")
                        }
                        val instance = args[0] as NativePdfViewer;
                        val ratio = args[1] as Number;
                        instance.scrollToRatio(ratio)
                        return@registerUTSMethod null
                    }

                    // Takes a string id plus a numeric index, in that order.
                    numberEquals(methodId, 9) -> {
                        if (args.size != 3) {
                            throw UTSError("NativePdfViewer.goBookmark parameters length error, got ${args.size - 1} parameters")
                        }
                        val instance = args[0] as NativePdfViewer;
                        val navigationId = args[1] as String;
                        val currentIndex = args[2] as Number;
                        instance.goBookmark(navigationId, currentIndex)
                        return@registerUTSMethod null
                    }

                    // The destination must arrive as a UTSJSONObject. A plain string or number
                    // fails the cast.
                    numberEquals(methodId, 10) -> {
                        if (args.size != 2) {
                            throw UTSError("NativePdfViewer.goDest parameters length error, got ${args.size - 1} parameters")
                        }
                        val instance = args[0] as NativePdfViewer;
                        val dest = args[1] as UTSJSONObject;
                        instance.goDest(dest)
                        return@registerUTSMethod null
                    }

                    // zoomBy takes a relative delta, while id 12 passes an absolute scale. Both
                    // are forwarded as Number without validation.
                    numberEquals(methodId, 11) -> {
                        if (args.size != 2) {
                            throw UTSError("NativePdfViewer.zoomBy parameters length error, got ${args.size - 1} parameters")
                        }
                        val instance = args[0] as NativePdfViewer;
                        val delta = args[1] as Number;
                        instance.zoomBy(delta)
                        return@registerUTSMethod null
                    }

                    numberEquals(methodId, 12) -> {
                        if (args.size != 2) {
                            throw UTSError("NativePdfViewer.setScale parameters length error, got ${args.size - 1} parameters")
                        }
                        val instance = args[0] as NativePdfViewer;
                        val scale = args[1] as Number;
                        instance.setScale(scale)
                        return@registerUTSMethod null
                    }

                    // Takes no arguments beyond the instance, so args must hold exactly one
                    // element.
                    numberEquals(methodId, 13) -> {
                        if (args.size != 1) {
                            throw UTSError("NativePdfViewer.rotatePage parameters length error, got ${args.size - 1} parameters")
                        }
                        val instance = args[0] as NativePdfViewer;
                        instance.rotatePage()
                        return@registerUTSMethod null
                    }

                    // One of the branches that return a value: whatever getState produces goes
                    // straight back to JS.
                    numberEquals(methodId, 14) -> {
                        if (args.size != 1) {
                            throw UTSError("NativePdfViewer.getState parameters length error, got ${args.size - 1} parameters")
                        }
                        val instance = args[0] as NativePdfViewer;
                        return@registerUTSMethod instance.getState()
                    }

                    // Returns getBookmarks' result to JS unchanged, like id 14.
                    numberEquals(methodId, 15) -> {
                        if (args.size != 1) {
                            throw UTSError("NativePdfViewer.getBookmarks parameters length error, got ${args.size - 1} parameters")
                        }
                        val instance = args[0] as NativePdfViewer;
                        return@registerUTSMethod instance.getBookmarks()
                    }

                    // Starts a search with the keyword. Results come back through the native path
                    // on id 5, not as this call's return value.
                    numberEquals(methodId, 16) -> {
                        if (args.size != 2) {
                            throw UTSError("NativePdfViewer.find parameters length error, got ${args.size - 1} parameters")
                        }
                        val instance = args[0] as NativePdfViewer;
                        val keyword = args[1] as String;
                        instance.find(keyword)
                        return@registerUTSMethod null
                    }

                    // Ids 17 to 19 all take only the instance and return null, so JS learns their
                    // outcome only through later callbacks.
                    numberEquals(methodId, 17) -> {
                        if (args.size != 1) {
                            throw UTSError("NativePdfViewer.findNext parameters length error, got ${args.size - 1} parameters")
                        }
                        val instance = args[0] as NativePdfViewer;
                        instance.findNext()
                        return@registerUTSMethod null
                    }

                    numberEquals(methodId, 18) -> {
                        if (args.size != 1) {
                            throw UTSError("NativePdfViewer.findPrev parameters length error, got ${args.size - 1} parameters")
                        }
                        val instance = args[0] as NativePdfViewer;
                        instance.findPrev()
                        return@registerUTSMethod null
                    }

                    numberEquals(methodId, 19) -> {
                        if (args.size != 1) {
                            throw UTSError("NativePdfViewer.clearFind parameters length error, got ${args.size - 1} parameters")
                        }
                        val instance = args[0] as NativePdfViewer;
                        instance.clearFind()
                        return@registerUTSMethod null
                    }

                    // Passes the message string into the viewer's error path.
                    numberEquals(methodId, 20) -> {
                        if (args.size != 2) {
                            throw UTSError("NativePdfViewer.emitError parameters length error, got ${args.size - 1} parameters")
                        }
                        val instance = args[0] as NativePdfViewer;
                        val message = args[1] as String;
                        instance.emitError(message)
                        return@registerUTSMethod null
                    }

                    // Only destroy is called here. This dispatcher does not unregister the
                    // instance or stop later ids from targeting it.
                    numberEquals(methodId, 21) -> {
                        if (args.size != 1) {
                            throw UTSError("NativePdfViewer.destroy parameters length error, got ${args.size - 1} parameters")
                        }
                        val instance = args[0] as NativePdfViewer;
                        instance.destroy()
                        return@registerUTSMethod null
                    }

                    else -> {
                        // toString(10) formats the id in decimal, so an unknown id of 22 throws
                        // "methodId 22 not found in module aimcbd-pdf-viewer".
                        throw UTSError("methodId ${methodId.toString(10)} not found in module aimcbd-pdf-viewer");
                    }
                }
            }
        }

    }
}
