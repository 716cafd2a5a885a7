// Stand-in for the host platform's URL service: the domain URL comes from the system property standin.domainUrl.
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("standin.domainUrl", "http://localhost:8080/ierp");
    }
}
