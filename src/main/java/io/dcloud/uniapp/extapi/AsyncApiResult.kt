package io.dcloud.uniapp.extapi

interface AsyncApiResult {
	var errMsg: String;
}
