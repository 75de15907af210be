package io.taltelix.security;

import org.springframework.stereotype.Service;

/** Injected into SignController; the tree calls none of its members. */
@Service
public class TokenBlacklistService {
}
