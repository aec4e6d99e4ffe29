/*
 * Holds one queued request: the flow kind, message ID and callback are fixed at construction, with
 * an optional parameter map and a partner-existing flag that stays mutable.
 */
package com.lorvevel.sdk;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.Map;

public class FlowObj {
	private LorvevelMessageID MsgID;
	private LorvevelSDK.FLOW_ENUM FlowEnum;
	private LorvevelDeviceListener Listener;
	private Map<String, Object> Parameter;
	/**
	 * Defaults to false until setPartnerExisting is called; it is the only field that can change
	 * after construction.
	 */
	private boolean IsPartnerExisting;

	/**
	 * Leaves Parameter null, so getParameter callers must handle a missing map for flows built
	 * this way.
	 */
	public FlowObj(LorvevelSDK.FLOW_ENUM eFlowEnum, LorvevelMessageID msgID, LorvevelDeviceListener listener) {
		FlowEnum = eFlowEnum;
		MsgID = msgID;
		Listener = listener;
	}
	public FlowObj(LorvevelSDK.FLOW_ENUM eFlowEnum, LorvevelMessageID msgID, Map<String, Object> parameter, LorvevelDeviceListener listener) {
		FlowEnum = eFlowEnum;
		MsgID = msgID;
		Listener = listener;
		Parameter = parameter;
	}

	public final LorvevelMessageID getMsgID() {
		return MsgID;
	}
	
	public final LorvevelSDK.FLOW_ENUM getFlowEnum() {
		return FlowEnum;
	}

	public final Map<String, Object> getParameter() {
		return Parameter;
	}

	public final LorvevelDeviceListener getListener() {
		return Listener;
	}
	public final boolean isPartnerExisting(){
		return IsPartnerExisting;
	}
	public final void setPartnerExisting(boolean isPartnerExisting){
		IsPartnerExisting=isPartnerExisting;
	}

}
