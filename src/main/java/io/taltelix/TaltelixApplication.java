/*
 * Spring Boot entry point. Entities are scanned only under io.taltelix.model.entity and JPA
 * repositories only under io.taltelix.repository, so types placed elsewhere are not registered.
 */
package io.taltelix;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@SpringBootApplication
@EntityScan("io.taltelix.model.entity")
@EnableJpaRepositories("io.taltelix.repository")
public class TaltelixApplication {

    public static void main(String[] args) {
        SpringApplication.run(TaltelixApplication.class, args);
    }
}
