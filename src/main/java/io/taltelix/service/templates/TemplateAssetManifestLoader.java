/*
 * Merges every classpath manifest that matches the template asset pattern into one card-asset map.
 * The map is built once in the constructor and then used for exact-key lookups by original path.
 * Finding no manifest at all is logged and leaves lookups empty, while any read or parse failure
 * throws IllegalStateException, so construction fails.
 */
package io.taltelix.service.templates;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Component;

@Component
public class TemplateAssetManifestLoader {

    private static final Logger log = LoggerFactory.getLogger(TemplateAssetManifestLoader.class);

    /**
     * The classpath*: prefix collects matching files from every classpath root and jar, not only
     * the first one found.
     */
    static final String MANIFEST_RESOURCE_PATTERN = "classpath*:/template-*-assets-manifest.json";

    private final Map<String, TemplateAssetManifest.CardAsset> assets;

    public TemplateAssetManifestLoader(ResourcePatternResolver resourcePatternResolver, ObjectMapper objectMapper) {
        this.assets = loadAssets(resourcePatternResolver, objectMapper);
    }

    public Optional<TemplateAssetManifest.CardAsset> findByOriginalPath(String originalPath) {
        return Optional.ofNullable(assets.get(originalPath));
    }

    private Map<String, TemplateAssetManifest.CardAsset> loadAssets(ResourcePatternResolver resourcePatternResolver,
            ObjectMapper objectMapper) {
        // Manifests are merged in the order the resolver returns them. When two files list the
        // same original path, putAll keeps the asset from the file read later.
        Map<String, TemplateAssetManifest.CardAsset> loadedAssets = new LinkedHashMap<>();
        try {
            Resource[] resources = resourcePatternResolver.getResources(MANIFEST_RESOURCE_PATTERN);
            if (resources.length == 0) {
                log.warn("Template asset manifests not found for pattern {}", MANIFEST_RESOURCE_PATTERN);
                return Map.of();
            }

            for (Resource resource : resources) {
                // A resource that the pattern matched but that does not exist is skipped rather
                // than treated as an error.
                if (!resource.exists()) {
                    continue;
                }
                try (InputStream inputStream = resource.getInputStream()) {
                    TemplateAssetManifest manifest = objectMapper.readValue(inputStream, TemplateAssetManifest.class);
                    loadedAssets.putAll(manifest.getAssets());
                }
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Failed to load template asset manifests", ex);
        }
        // Map.copyOf makes the result unmodifiable and throws NullPointerException if any manifest
        // has a null key or value.
        return Map.copyOf(loadedAssets);
    }
}
