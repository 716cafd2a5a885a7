// Stand-in for the host platform's knowledge URL creator interface.
package kd.bos.gptas.api.km;

import kd.bos.gptas.api.km.event.UrlCreateEvent;

public interface KMUrlCreator {
    String getUrl(UrlCreateEvent event);
}
