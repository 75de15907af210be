package io.taltelix;

import io.taltelix.support.IntegrationTest;

import org.junit.jupiter.api.Test;

class TaltelixApplicationTests extends IntegrationTest {

    @Test
    void contextLoads() {
    }
}
