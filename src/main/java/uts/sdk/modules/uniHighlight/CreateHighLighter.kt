/*
 * Wraps the promise returned by createHighLighter so callers can send tokenize requests at once,
 * before it resolves. Each method returns a new promise that awaits the stored highlighter and
 * then passes its arguments to the matching function of the resolved CreateHighLighterRes. The
 * highlighter is created once in the constructor and shared by all calls.
 */
package uts.sdk.modules.uniHighlight

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.wrapUTSPromise

open class CreateHighLighter {
    private var highlighter: UTSPromise<CreateHighLighterRes>;
    constructor (options: HighLighterOptions) {
        this.highlighter = createHighLighter(options);
    }
    open fun tokenizeFullText(langId: String, fullCodeText: String): UTSPromise<UTSArray<ILineTokens>> {
        var that = this;
        return wrapUTSPromise(suspend {
            that.highlighter.await().tokenizeFullText(langId, fullCodeText);
        });
    }
    open fun tokenizeLine(langId: String, lineText: String, state: Any): UTSPromise<ILineTokens> {
        var that = this;
        return wrapUTSPromise(suspend {
            that.highlighter.await().tokenizeLine(langId, lineText, state);
        });
    }
    open fun tokenizeLines(sessionId: String, langId: String, lines: UTSArray<String>, reset: Boolean): UTSPromise<UTSArray<ILineTokens>> {
        var that = this;
        return wrapUTSPromise(suspend {
            that.highlighter.await().tokenizeLines(sessionId, langId, lines, reset);
        });
    }
    open fun releaseSession(sessionId: String): UTSPromise<Unit> {
        var that = this;
        return wrapUTSPromise(suspend{
            // releaseSession returns Unit directly, so this promise resolves as soon as the call
            // returns.
            that.highlighter.await().releaseSession(sessionId);
        });
    }
}
