// Stand-in, core library: marker type of the messages sent on the event bus.
package com.welvitro.ready.core.event;

public interface ReadyApiMessage {
}
