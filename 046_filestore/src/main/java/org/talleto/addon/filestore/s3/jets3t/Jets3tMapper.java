/*
 * Table of known S3 endpoints, each tied to an HTTPS port, a region and a request signature
 * version. The binary provider looks up its endpoint here to fill in the region, port and
 * signature version that its configuration leaves out.
 */
package org.talleto.addon.filestore.s3.jets3t;

public enum Jets3tMapper {

    usStandardVirginia(443, "us-east-1",
            new String[]{
                    "s3.amazonaws.com",
                    "s3-external-1.amazonaws.com"
            },
            "AWS4-HMAC-SHA256"),
    usWestOregon(443, "us-west-2",
            new String[]{
                    "s3-us-west-2.amazonaws.com"},
            "AWS4-HMAC-SHA256"
    ),
    usWestCalifornia(443, "us-west-1",
            new String[]{
                    "s3-us-west-1.amazonaws.com"},
            "AWS4-HMAC-SHA256"
    ),
    /**
     * This entry has no signature version, so a lookup through it leaves that setting unset in the
     * provider.
     */
    euIrland(443, "eu-west-1",
            new String[]{
                    "s3-eu-west-1.amazonaws.com"},
            null
    ),
    /**
     * Either host spelling maps to this region.
     */
    euFrankfut(443, "eu-central-1",
            new String[]{
                    "s3.eu-central-1.amazonaws.com",
                    "s3-eu-central-1.amazonaws.com"
            },
            "AWS4-HMAC-SHA256"
    ),
    asiaPacificSingapore(443, "ap-southeast-1",
            new String[]{
                    "s3-ap-southeast-1.amazonaws.com"
            },
            "AWS4-HMAC-SHA256"
    ),
    asiaPacificSydney(443, "ap-southeast-2",
            new String[]{
                    "s3-ap-southeast-2.amazonaws.com"
            },
            "AWS4-HMAC-SHA256"
    ),
    asiaPacificTokyo(443, "ap-northeast-1",
            new String[]{
                    "s3-ap-northeast-1.amazonaws.com"
            },
            "AWS4-HMAC-SHA256"
    ),
    southAmericaSaoPaulo(443, "sa-east-1",
            new String[]{
                    "s3-sa-east-1.amazonaws.com"
            },
            "AWS4-HMAC-SHA256"
    );

    private int port;
    private String region;
    private String[] urls;
    private String awsVersion;

    Jets3tMapper(int port, String region, String[] urls, String awsVersion) {
        this.port = port;
        this.region = region;
        this.urls = urls;
        this.awsVersion = awsVersion;
    }

    public static Jets3tMapper findMapperByUrl(String url) {
        if (url == null) {
            return null;
        }
        for (Jets3tMapper jets3tMapper : Jets3tMapper.values()) {
            for (String internalUrl : jets3tMapper.urls) {
                if (internalUrl.toLowerCase().trim().equals(url.toLowerCase().trim())) {
                    return jets3tMapper;
                }
            }
        }
        return null;
    }

    public String getRegion() {
        return region;
    }

    /**
     * Hands out the enum's own array, so writing into it changes what lookups match.
     */
    public String[] getUrls() {
        return urls;
    }

    public String getAwsVersion() {
        return awsVersion;
    }

    public int getPort() {
        return port;
    }
}
