/*
 * Turns an original preview image path into responsive image data by looking it up through the
 * preview manifest loader. When no entry matches, it falls back to the original path alone.
 */
package io.taltelix.service.templates;

import io.taltelix.payload.templates.TemplateResponsiveImageDto;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class FormTemplatePreviewAssetResolver {

    private final FormTemplatePreviewAssetManifestLoader manifestLoader;

    public FormTemplatePreviewAssetResolver(FormTemplatePreviewAssetManifestLoader manifestLoader) {
        this.manifestLoader = manifestLoader;
    }

    /**
     * Returns the manifest's src for a known path and the path itself otherwise. Null, empty or
     * whitespace-only input is returned unchanged.
     */
    public String resolvePreviewImage(String originalPath) {
        if (!StringUtils.hasText(originalPath)) {
            return originalPath;
        }
        return resolvePreviewImageAsset(originalPath).getSrc();
    }

    public TemplateResponsiveImageDto resolvePreviewImageAsset(String originalPath) {
        if (!StringUtils.hasText(originalPath)) {
            // Blank input yields a DTO carrying that same value, with no second source, size or
            // content type.
            return new TemplateResponsiveImageDto(originalPath, null, null, null, null);
        }
        return manifestLoader.findByOriginalPath(originalPath)
                .map(asset -> new TemplateResponsiveImageDto(
                        asset.getSrc(),
                        asset.getSrc2x(),
                        asset.getWidth(),
                        asset.getHeight(),
                        asset.getContentType()))
                .orElseGet(() -> new TemplateResponsiveImageDto(originalPath, null, null, null, null));
    }
}
