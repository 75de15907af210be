package io.taltelix.service.templates;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Contents of a {@code template-*-assets-manifest.json} on the classpath: card images ({@code assets}) and
 * form preview images ({@code previewAssets}), both keyed by the original asset path. Either map may be
 * absent from a manifest and then stays empty.
 */
@Getter
@Setter
@NoArgsConstructor
public class TemplateAssetManifest {

    private Map<String, CardAsset> assets = new LinkedHashMap<>();
    private Map<String, PreviewAsset> previewAssets = new LinkedHashMap<>();

    public void setAssets(Map<String, CardAsset> assets) {
        this.assets = assets != null ? assets : new LinkedHashMap<>();
    }

    public void setPreviewAssets(Map<String, PreviewAsset> previewAssets) {
        this.previewAssets = previewAssets != null ? previewAssets : new LinkedHashMap<>();
    }

    @Getter
    @Setter
    @NoArgsConstructor
    public static class CardAsset {
        private String src;
        private String src2x;
        private String placeholderUrl;
        private Integer width;
        private Integer height;
        private String contentType;
    }

    @Getter
    @Setter
    @NoArgsConstructor
    public static class PreviewAsset {
        private String src;
        private String src2x;
        private Integer width;
        private Integer height;
        private String contentType;
    }
}
