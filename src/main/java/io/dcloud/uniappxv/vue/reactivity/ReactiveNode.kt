package io.dcloud.uniappxv.vue.reactivity

import io.dcloud.uts.UTSArray

/** A node of the dependency graph: a dep (what is read) or a sub (what re-runs), linked both ways through [Link]s. */
interface ReactiveNode {
    var deps: Link?
    var depsTail: Link?
    var subs: Link?
    var subsTail: Link?
    var flags: Number
}

/** A node that holds cleanup functions, run by [cleanup] before it runs again or when it stops. */
interface CleanEffect {
    var cleanups: UTSArray<() -> Unit>
    var cleanupsLength: Number
}

/** One edge: [sub] depends on [dep]. It stands in [sub]'s dep list and in [dep]'s sub list. */
class Link(
    var dep: ReactiveNode,
    var sub: ReactiveNode,
    var prevSub: Link? = null,
    var nextSub: Link? = null,
    var prevDep: Link? = null,
    var nextDep: Link? = null
)

/** Links [sub] to [dep] once; while [sub] re-tracks, an edge already in place is kept and moved past. */
fun link(dep: ReactiveNode, sub: ReactiveNode) {
    val prevDep = sub.depsTail
    if (prevDep != null && prevDep.dep === dep) {
        return
    }
    val nextDep = if (prevDep != null) prevDep.nextDep else sub.deps
    if (nextDep != null && nextDep.dep === dep) {
        sub.depsTail = nextDep
        return
    }
    val newLink = Link(dep, sub, prevSub = dep.subsTail, prevDep = prevDep, nextDep = nextDep)
    nextDep?.prevDep = newLink
    if (prevDep != null) prevDep.nextDep = newLink else sub.deps = newLink
    sub.depsTail = newLink
    val prevSub = dep.subsTail
    if (prevSub != null) prevSub.nextSub = newLink else dep.subs = newLink
    dep.subsTail = newLink
}

/** Takes [link] out of both lists; answers the next dep of [sub]. */
fun unlink(link: Link, sub: ReactiveNode = link.sub): Link? {
    val dep = link.dep
    val prevDep = link.prevDep
    val nextDep = link.nextDep
    val nextSub = link.nextSub
    val prevSub = link.prevSub
    if (nextDep != null) nextDep.prevDep = prevDep else sub.depsTail = prevDep
    if (prevDep != null) prevDep.nextDep = nextDep else sub.deps = nextDep
    if (nextSub != null) nextSub.prevSub = prevSub else dep.subsTail = prevSub
    if (prevSub != null) prevSub.nextSub = nextSub else dep.subs = nextSub
    return nextDep
}

/** Runs the node's registered cleanups, in order, and forgets them. */
fun cleanup(node: CleanEffect) {
    val length = node.cleanupsLength.toInt()
    if (length == 0) {
        return
    }
    for (i in 0 until length) {
        node.cleanups[i]()
    }
    node.cleanupsLength = 0
}
