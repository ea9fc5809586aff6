package com.company.core;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.core.convert.support.DefaultConversionService;

/**
 * Spring configuration of the core and the Office 365 parts: scans their components, loads the
 * core's property file and provides the shared JSON mapper and conversion service.
 */
@Configuration
@ComponentScan({"com.company.core", "com.company.office365.onedrive", "com.company.office365.outlook"})
@PropertySource({"classpath:com/company/core/core.properties"})
public class CoreConfiguration {

    @Bean
    public ObjectMapper objectMapper() {
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * The default conversions plus every converter bean of the program.
     */
    @Bean
    public ConversionService conversionService(List<GenericConverter> converters) {
        DefaultConversionService conversionService = new DefaultConversionService();
        converters.forEach(conversionService::addConverter);
        return conversionService;
    }
}
