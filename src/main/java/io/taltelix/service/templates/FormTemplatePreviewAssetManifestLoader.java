/*
 * Reads the single preview asset manifest from the classpath once, when the component is built,
 * and keeps its preview-asset map for exact-key lookups by original image path. A missing manifest
 * is only logged and leaves every lookup empty. A manifest that cannot be read or parsed throws
 * IllegalStateException from the constructor, so the component is never created.
 */
package io.taltelix.service.templates;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

@Component
public class FormTemplatePreviewAssetManifestLoader {

    private static final Logger log = LoggerFactory.getLogger(FormTemplatePreviewAssetManifestLoader.class);

    static final String MANIFEST_RESOURCE = "classpath:/template-form-assets-manifest.json";

    private final Map<String, TemplateAssetManifest.PreviewAsset> previewAssets;

    public FormTemplatePreviewAssetManifestLoader(ResourceLoader resourceLoader, ObjectMapper objectMapper) {
        this.previewAssets = loadPreviewAssets(resourceLoader, objectMapper);
    }

    /**
     * The match is on the exact string key, so a path that is not in the manifest gives an empty
     * Optional.
     */
    public Optional<TemplateAssetManifest.PreviewAsset> findByOriginalPath(String originalPath) {
        return Optional.ofNullable(previewAssets.get(originalPath));
    }

    private Map<String, TemplateAssetManifest.PreviewAsset> loadPreviewAssets(ResourceLoader resourceLoader,
            ObjectMapper objectMapper) {
        Resource resource = resourceLoader.getResource(MANIFEST_RESOURCE);
        // Returning an empty map instead of failing lets the application start without the
        // manifest.
        if (!resource.exists()) {
            log.warn("Form template preview asset manifest not found at {}", MANIFEST_RESOURCE);
            return Map.of();
        }

        try (InputStream inputStream = resource.getInputStream()) {
            TemplateAssetManifest manifest = objectMapper.readValue(inputStream, TemplateAssetManifest.class);
            return manifest.getPreviewAssets();
        } catch (IOException ex) {
            throw new IllegalStateException("Failed to load form template preview asset manifest", ex);
        }
    }
}
