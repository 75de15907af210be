/*
 * Handles account sign-up, sign-in, sign-out and token renewal over HTTP. Each returns a
 * JwtAuthenticationResp on success or an ApiErrorResponse with a short error code on failure.
 * Registration runs as one transaction that stores the user, a first workspace, an empty starter
 * page with its first snapshot, and an owner link, then authenticates the new credentials to issue
 * a token. Login and renewal share the AuthenticationManager and JwtTokenProvider pair, while
 * logout only expires the access cookie and clears the security context.
 */
package io.taltelix.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltelix.exception.AppException;
import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.Role;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.UserWorkspaceRole;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.RoleName;
import io.taltelix.model.enums.WorkspaceRoleName;
import io.taltelix.payload.JwtAuthenticationResp;
import io.taltelix.payload.LoginRequest;
import io.taltelix.payload.RegisterRequest;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.RoleRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.UserWorkspaceRoleRepository;
import io.taltelix.repository.WorkspaceRepository;
import io.taltelix.security.CurrentUser;
import io.taltelix.security.JwtTokenProvider;
import io.taltelix.security.TokenBlacklistService;
import io.taltelix.security.UserPrincipal;
import io.taltelix.service.PageWriteService;
import io.taltelix.payload.ApiErrorResponse;
import io.sentry.Sentry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Transactional;
import javax.validation.Valid;

import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SignController {

	private final AuthenticationManager authenticationManager;
	private final UserRepository userRepository;
	private final RoleRepository roleRepository;
	private final PasswordEncoder passwordEncoder;
	private final JwtTokenProvider tokenProvider;
	private final TokenBlacklistService tokenBlacklistService;
	private final WorkspaceRepository workspaceRepository;
	private final PageRepository pageRepository;
	private final ResourceLoader resourceLoader;
	private final ObjectMapper objectMapper;
	private final UserWorkspaceRoleRepository userWorkspaceRoleRepository;

	private final PageWriteService pageWriteService;

	/**
	 * Builds 16 random bytes and hex-encodes them into 32 lowercase characters, which become the
	 * unique suffix of a new page's reference.
	 */
	private String generateUniqueId() {
		byte[] randomBytes = new byte[16];
		new SecureRandom().nextBytes(randomBytes);
		return HexFormat.of().formatHex(randomBytes);
	}

	/**
	 * Loads a classpath resource as UTF-8 text, joining its lines with newlines.
	 */
	public String readFileFromResources(String fileName, ResourceLoader resourceLoader) throws IOException {
		Resource resource = resourceLoader.getResource("classpath:" + fileName);
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			StringBuilder contentBuilder = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				contentBuilder.append(line).append("\n");
			}
			// Trimming drops the newline appended after the last line and any outer whitespace, so
			// an empty resource yields an empty string.
			return contentBuilder.toString().trim();
		} catch (IOException e) {
			// The catch also covers errors raised while opening the stream in the resource header,
			// so any read failure surfaces as an unchecked RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Domain written on the logout cookie, defaulting to localhost when the property is absent.
	 */
	@Value("${app.domain:localhost}")
	private String appDomain;

	/**
	 * HttpOnly flag for the logout cookie, defaulting to true.
	 */
	@Value("${app.security.auth-cookie-http-only:true}")
	private boolean authCookieHttpOnly;

	@PostMapping("/v1/register")
	@Transactional
	public ResponseEntity<?> registerUser(@Valid @RequestBody RegisterRequest registerRequest) throws IOException {

		// Both duplicate checks run before the try block, so they return 400 before anything is
		// written and without touching the rollback path.
		if (userRepository.existsByEmail(registerRequest.getEmail())) {
			return new ResponseEntity<>(new ApiErrorResponse(false, "Email Address already in use!", "ERR01"),
					HttpStatus.BAD_REQUEST);
		}

		// The username is stored as the email (see the User constructor below), so the email is
		// also the value checked for a taken username.
		if (userRepository.existsByUsername(registerRequest.getEmail())) {
			return new ResponseEntity<>(new ApiErrorResponse(false, "Username already in use!", "ERR02"),
					HttpStatus.BAD_REQUEST);
		}

		try {

			// A missing language falls back to "en".
			String language = registerRequest.getLang() != null ? registerRequest.getLang() : "en";

			// The email fills both the email and username slots. Only the hashed password is
			// stored, while the plain one stays in the request for the authentication step. A null
			// profile picture throws here and ends in the 500 branch.
			User user = new User(registerRequest.getName(), registerRequest.getEmail(),
					registerRequest.getEmail(), passwordEncoder.encode(registerRequest.getPassword()),
					registerRequest.getDarkMode(), registerRequest.getProfilePicture().getUrl(), language);
			// If the ROLE_USER row is missing, the AppException is caught below and produces a 500
			// with rollback.
			Role userRole = roleRepository.findByName(RoleName.ROLE_USER)
					.orElseThrow(() -> new AppException("User Role not set."));

			user.setRoles(Collections.singleton(userRole));

			Workspace workspace = new Workspace("workspace", "");

			workspace.setUsers(new HashSet<>(Collections.singletonList(user)));
			// The workspace is saved first so that its generated id exists when it becomes the
			// user's active workspace.
			Workspace savedWorkspace = workspaceRepository.save(workspace);
			user.addWorkspace(savedWorkspace);
			user.setActiveWorkspaceId(savedWorkspace.getId().toString());
			user.setPlan("FREE");

			User savedUser = userRepository.save(user);

			// Generar la referencia usando el título vacío

			String uniqueId = generateUniqueId();
			String title = "";

			// With the empty title this yields an empty string, so the reference becomes a hyphen
			// followed by the 32 hex characters.
			String kebabTitle = title.replaceAll("\\s+", "-");
			String reference = kebabTitle + "-" + uniqueId;

			// Crear la página vacía con la referencia generada
			Page newPage = new Page();
			newPage.setTitle("");
			newPage.setIcon("");
			newPage.setFont("san-serif");
			newPage.setLock(false);
			newPage.setFullWidth(false);
			newPage.setSmallText(false);
			newPage.setWorkspace(savedWorkspace);

			// Leer el contenido desde el archivo y establecerlo como contenido de la página
			String contentString = readFileFromResources("emptyPage.txt", resourceLoader);
			// The resource must hold a JSON object. Malformed content throws, which is caught
			// below as a 500 with rollback.
			Map<String, Object> content = objectMapper.readValue(contentString, Map.class);
			newPage.setContent(content);
			newPage.setCreatedAt(new Date());
			newPage.setUpdatedAt(new Date());
			newPage.setReference(reference); // Establecer la referencia generada

			Page savedPage = pageRepository.save(newPage);
			// The snapshot is taken after saving so that it refers to the persisted page, and it
			// is attributed to the new user's id.
			pageWriteService.snapshotPage(savedPage, savedUser.getId(), "Initial version");

			UserWorkspaceRole userWorkspaceRole = new UserWorkspaceRole();
			userWorkspaceRole.setUser(savedUser);
			userWorkspaceRole.setWorkspace(savedWorkspace);
			userWorkspaceRole.setRole(WorkspaceRoleName.ROLE_OWNER);
			userWorkspaceRoleRepository.save(userWorkspaceRole);

			// Authenticates the plain password from the request against the user saved earlier in
			// this same transaction, so the token is issued only if the stored credentials check
			// out.
			Authentication authentication = authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(
					registerRequest.getEmail(), registerRequest.getPassword()));

			SecurityContextHolder.getContext().setAuthentication(authentication);

			String jwt = tokenProvider.generateToken(authentication);
			return ResponseEntity.ok(new JwtAuthenticationResp(jwt));

		} catch (Exception e) {
			// Marking the transaction rollback-only undoes the user, workspace, page, snapshot and
			// owner link together, while the method still returns a normal error response instead
			// of propagating.
			Sentry.captureException(e);
			// Nada de un registro fallido se conserva: el usuario puede volver a intentarlo
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			// Verifica si es una excepción de constraint violation
			if (e.getCause() instanceof ConstraintViolationException) {
				// Only a ConstraintViolationException that is the exception's direct cause maps to
				// 400. Deeper nesting or any other failure falls through to the 500 response.
				return new ResponseEntity<>(
						new ApiErrorResponse(false, "Username or email already in use!", "ERR01"),
						HttpStatus.BAD_REQUEST);
			}
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR03"));
		}

	}

	@PostMapping("/v1/login")
	public ResponseEntity<?> authenticateUser(@Valid @RequestBody LoginRequest loginRequest) {
		try {
			// Only AuthenticationException is turned into a 401 with ERR04. Any other exception
			// propagates out of the method.
			Authentication authentication = authenticationManager.authenticate(
					new UsernamePasswordAuthenticationToken(loginRequest.getEmail(), loginRequest.getPassword()));

			SecurityContextHolder.getContext().setAuthentication(authentication);
			String jwt = tokenProvider.generateToken(authentication);
			return ResponseEntity.ok(new JwtAuthenticationResp(jwt));
		} catch (AuthenticationException ex) {
			return new ResponseEntity<>(new ApiErrorResponse(false, "Invalid email or password", "ERR04"),
					HttpStatus.UNAUTHORIZED);
		}
	}

	@GetMapping("/v1/logout")
	public void logout(HttpServletResponse response) {
		// A cookie with the same name, path and domain and a max age of zero tells the browser to
		// delete its stored accessToken.
		Cookie cookie = new Cookie("accessToken", null);
		cookie.setPath("/");
		cookie.setHttpOnly(authCookieHttpOnly);
		cookie.setSecure(true);
		cookie.setMaxAge(0);
		cookie.setDomain(appDomain);
		response.addCookie(cookie);
		// Clears the authentication held for the current request thread only.
		SecurityContextHolder.clearContext();
	}

	@PostMapping("/v1/token")
	@PreAuthorize("hasAnyRole('USER','ADMIN')")
	public ResponseEntity<?> refreshToken(@CurrentUser UserPrincipal currentUser) {
		// The new token is built from the authentication already in the security context, which
		// the PreAuthorize check requires to carry the USER or ADMIN role.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		String newJwt = tokenProvider.generateToken(authentication);

		return ResponseEntity.ok(new JwtAuthenticationResp(newJwt));
	}

	/**
	 * Returns a fixed text body and performs no checks of its own.
	 */
	@GetMapping("/v1/registers")
	public ResponseEntity<?> testUser() {

		return ResponseEntity.ok("All is fine MZ");
	}

	/**
	 * Receives every collaborator through constructor injection and keeps them in final fields.
	 */
	public SignController(final AuthenticationManager authenticationManager, final UserRepository userRepository,
						  final RoleRepository roleRepository, final PasswordEncoder passwordEncoder, final JwtTokenProvider tokenProvider,
						  final TokenBlacklistService tokenBlacklistService, final WorkspaceRepository workspaceRepository,
						  final PageRepository pageRepository, final ResourceLoader resourceLoader, final ObjectMapper objectMapper,
						  final UserWorkspaceRoleRepository userWorkspaceRoleRepository, final PageWriteService pageWriteService) {
		this.authenticationManager = authenticationManager;
		this.userRepository = userRepository;
		this.roleRepository = roleRepository;
		this.passwordEncoder = passwordEncoder;
		this.tokenProvider = tokenProvider;
		this.tokenBlacklistService = tokenBlacklistService;
		this.workspaceRepository = workspaceRepository;
		this.pageRepository = pageRepository;
		this.resourceLoader = resourceLoader;
		this.objectMapper = objectMapper;
		this.userWorkspaceRoleRepository = userWorkspaceRoleRepository;
		this.pageWriteService = pageWriteService;
	}
}
