// Stand-in, licence library: posted on the event bus when the licence is lost.
package com.welvitro.ready.license.events;

import com.welvitro.ready.core.event.ReadyApiMessage;

public class LicenseLostMessage implements ReadyApiMessage {
}
