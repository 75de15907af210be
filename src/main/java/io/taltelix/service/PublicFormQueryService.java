/*
 * Looks up forms by their public token, in read-only transactions, and returns either the whole
 * entity or only its UUID. A blank token and an unknown token both raise the same
 * NoSuchElementException, "Form not found", so callers cannot tell the two apart.
 */
package io.taltelix.service;

import io.taltelix.model.entity.Form;
import io.taltelix.repository.PublicFormReadRepository;

import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 公开表单读服务。
 *
 * 通过 publicToken 读取公开表单。
 *
 */
@Service
@RequiredArgsConstructor
public class PublicFormQueryService {

    private final PublicFormReadRepository publicFormReadRepository;

    /**
     * 通过 publicToken 获取公开表单实体。
     */
    @Transactional(readOnly = true)
    public Form resolveByPublicToken(String publicToken) {
        requirePublicToken(publicToken);
        return publicFormReadRepository.findByPublicToken(publicToken)
                .orElseThrow(() -> new NoSuchElementException("Form not found"));
    }

    /**
     * 通过 publicToken 反解表单内部 UUID。
     */
    @Transactional(readOnly = true)
    public UUID resolveIdByPublicToken(String publicToken) {
        requirePublicToken(publicToken);
        return publicFormReadRepository.findIdByPublicToken(publicToken)
                .orElseThrow(() -> new NoSuchElementException("Form not found"));
    }

    // 空 token 直接在服务层拦住，避免无意义的数据库查询。
    private void requirePublicToken(String publicToken) {
        // hasText rejects null, empty and whitespace-only tokens.
        if (!StringUtils.hasText(publicToken)) {
            throw new NoSuchElementException("Form not found");
        }
    }
}
