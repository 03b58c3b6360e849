package com.talrifen;

import java.util.EventListener;

/**
 * 업데이트 상태 변화시 호출됩니다.<br>
 *<pre>
 *TalrifenUpdateManager.getInstance().addUpdateStateListener(new TalrifenUpdateStateListener() {
 *
 *	&#64;Override
 *	public void update(TalrifenUpdateStateEvent event) {
 *		switch (event.getType()) {
 *		case SYNCHRONIZE:	// 진행률
 *			break;
 *		case DOWNLOAD:
 *			break;
 *		case DECOMPRESS:
 *			break;
 *		case PROCESS:
 *			break;
 *		default:
 *			break;
 *		}
 *	}
 *});
 *</pre>
 *
 */
public interface TalrifenUpdateStateListener extends EventListener {

	/**
	 * 업데이트 상태 변화시 TalrifenUpdateManager로 부터 호출 됩니다.
	 * @param e 업데이트 상태 변화 이벤트
	 */
	public void update(TalrifenUpdateStateEvent e);
}
