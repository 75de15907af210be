package io.taltelix;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class TaltelixApplicationTests {

    @Test
    void contextLoads() {
    }
}
