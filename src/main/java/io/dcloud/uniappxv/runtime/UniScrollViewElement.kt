package io.dcloud.uniappxv.runtime

@Keep public open interface UniScrollViewElement : UniElement {
}
