/*
 * Maps an original template card image path to card image data from the merged asset manifests.
 * When the path is not listed, it uses the original path as both sources.
 */
package io.taltelix.service.templates;

import io.taltelix.payload.templates.TemplateCardImageDto;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class TemplateAssetResolver {

    private static final String FALLBACK_CONTENT_TYPE = "image/jpeg";

    private final TemplateAssetManifestLoader manifestLoader;

    public TemplateAssetResolver(TemplateAssetManifestLoader manifestLoader) {
        this.manifestLoader = manifestLoader;
    }

    public TemplateCardImageDto resolveCardImage(String originalPath) {
        if (!StringUtils.hasText(originalPath)) {
            // Blank input gets a DTO whose fields are all null, not the path itself.
            return new TemplateCardImageDto(null, null, null, null, null, null);
        }
        // On a miss, the DTO has no placeholder or dimensions and uses the JPEG content type.
        return manifestLoader.findByOriginalPath(originalPath)
                .map(asset -> new TemplateCardImageDto(
                        asset.getSrc(),
                        asset.getSrc2x(),
                        asset.getPlaceholderUrl(),
                        asset.getWidth(),
                        asset.getHeight(),
                        asset.getContentType()))
                .orElseGet(() -> new TemplateCardImageDto(
                        originalPath,
                        originalPath,
                        null,
                        null,
                        null,
                        FALLBACK_CONTENT_TYPE));
    }
}
