// BALL
public final class BallPhysics extends Sprite {

	// hit strength passed to tiles, by ball state
	public int[] limits = new int[7];

	private Sprite hook;
	private int elapsed, startTime;
	// walls hit during the last update
	// 1 left, 2 right, 4 top
	private int hitFlags;
	private boolean justBounced;
	private int[] p;
	private int[][] contactNormals;
	private int anchorX, anchorY;
	private int[] normalX, normalY;
	// contacts collected this frame, -1 after a paddle hit
	private int n;
	private boolean normalizePending;
	// size passed to the effect spawned when the hook fires
	private int xf, yf;

	public BallPhysics(int id) {
		super(
				id,
				-1
				);

		p = new int[2];
		contactNormals = new int[6][2];
		normalX = new int[6];
		normalY = new int[6];

		limits[0] = 10;
		limits[1] = 5;
		limits[2] = -1;
		limits[3] = -1;

		collisionMask = 323;

	}// end BallPhysics

	/**
	 * Reflects velocity about the unit normal p (12-bit fixed point, 4096 = 1.0): v - 2(v·p)p.
	 * Example: v=(4096,0), p=(2896,-2896) gives u=2896 and v=(1,4096). An axis-aligned normal only
	 * negates one component, which avoids rounding.
	 */
	private final void applyBounce() {

		if (speed <= 0) {
			return;
		}

		if (p[1] == 0) {
			velocity[0] = -velocity[0];
		} else if (p[0] == 0) {
			velocity[1] = -velocity[1];
		} else {
			long u = ((long) velocity[0] * p[0] + (long) velocity[1] * p[1]) >> 12;
			velocity[0] -= ((u << 1) * p[0]) >> 12;
			velocity[1] -= ((u << 1) * p[1]) >> 12;
		}

		// place ball tangent to surface
		setPosition(
				anchorX + (int) ((long) p[0] * (width + (1 << 12) >> 1) >> 12),
				anchorY + (int) ((long) p[1] * (height + (1 << 12) >> 1) >> 12),
				depth
			);

		adjustAngle(false);

	}// end applyBounce()

	private final boolean collideRect(Sprite s) {

		// paddle hit already handled this frame
		if (n < 0) {
			return false;
		}

		// can't collide if not moving
		if (speed <= 0 && (flags & 0x4000) == 0) {
			return false;
		}

		// keep at most six contacts
		if (n >= 6) {
			n = (int) 5;
		}

		// 1. get intersection
		int x1 = left, y1 = top, x2 = right, y2 = bottom;

		if (s.left > x1) {
			x1 = s.left;
		}

		if (s.right < x2) {
			x2 = s.right;
		}

		if (s.top > y1) {
			y1 = s.top;
		}

		if (s.bottom < y2) {
			y2 = s.bottom;
		}

		// no overlap
		if (x2 <= x1 || y2 <= y1) {
			// use whole rectangle for dimensions
			x1 = s.left;
			y1 = s.top;
			x2 = s.right;
			y2 = s.bottom;
		}

		int dx = x2 - x1;
		int dy = y2 - y1;
		int r = width >> 1;

		// 2. compute normal
		if (dx < r && dy < r) {
			// hit a "corner" of the tile
			contactNormals[n][0] = posX;
			contactNormals[n][1] = posY;

			if (posX < s.posX) {
				// left corner
				normalX[n] = s.left;
			} else {
				normalX[n] = s.right;
			}

			contactNormals[n][0] -= normalX[n];

			if (posY < s.posY) {
				normalY[n] = s.top;
			} else {
				normalY[n] = s.bottom;
			}

			contactNormals[n][1] -= normalY[n];

			// check distance at least
			long lensq = (long) contactNormals[n][0] * contactNormals[n][0] + (long) contactNormals[n][1] * contactNormals[n][1];

			if (lensq >= (long) r * r) {
				return false;
			}

			RICApp.normalizeVector(contactNormals[n], contactNormals[n]);

		} else if (dx < dy) {
			// prevX is the position before this move, so the side is the one the ball came from.
			if (prevX < s.posX) {
				// hit left side of tile
				contactNormals[n][0] = -(1 << 12);
				normalX[n] = s.left;
			}// end if BallPhysics is left of tile
			else { // hit right side of tile
				contactNormals[n][0] = (1 << 12);
				normalX[n] = s.right;
			}// end else BallPhysics is right of tile

			contactNormals[n][1] = 0;
			normalY[n] = posY;

		} else { // hit top or bottom of tile
			if (prevY < s.posY) {
				// hit top of tile
				contactNormals[n][1] = -(1 << 12);
				normalY[n] = s.top;

			}// end if BallPhysics is above tile
			else { // hit bottom of tile
				contactNormals[n][1] = (1 << 12);
				normalY[n] = s.bottom;
			}// end else BallPhysics is below tile

			contactNormals[n][0] = 0;
			normalX[n] = posX;
		}// end else side collision

		// angle between normal and incoming direction, wrapped to -pi..pi;
		// limit reflections that would turn the ball back too steeply
		r = Sprite.angleOf(contactNormals[n][0], contactNormals[n][1])
				- (Sprite.angleOf(-velocity[0], -velocity[1]));

		if (r > 12868) {
			r -= 25736;
		} else if (r < -12868) {
			r += 25736;
		}

		// A normal more than π/2 from the reversed velocity is replaced by the reversed velocity
		// turned a fixed amount toward the same side.
		if (r >= 6434) {
			contactNormals[n][0] = -velocity[0];
			contactNormals[n][1] = -velocity[1];
			RICApp.rotateVector(contactNormals[n], (int) 6077);
		} else if (r <= -6434) {
			contactNormals[n][0] = -velocity[0];
			contactNormals[n][1] = -velocity[1];
			RICApp.rotateVector(contactNormals[n], (int) (-6077));
		}

		// A vertical normal pointing the same way as vertical travel would not reverse it, so the
		// side normal is used instead.
		if ((velocity[1] < 0 && contactNormals[n][1] < 0)
				|| (velocity[1] > 0 && contactNormals[n][1] > 0)) {

			if (contactNormals[n][0] == 0) {
				if (prevX < s.posX) {
					// hit left side of tile
					contactNormals[n][0] = -(1 << 12);
					normalX[n] = s.left;
				}// end if BallPhysics is left of tile
				else { // hit right side of tile
					contactNormals[n][0] = (1 << 12);
					normalX[n] = s.right;
				}// end else BallPhysics is right of tile

				contactNormals[n][1] = 0;
				normalY[n] = posY;
			}

		}

		// A horizontal normal that agrees with horizontal travel is likewise swapped for a top or
		// bottom normal.
		if ((velocity[0] < 0 && contactNormals[n][0] < 0) || (velocity[0] > 0 && contactNormals[n][0] > 0)) {

			if (contactNormals[n][1] == 0) {
				if (prevY < s.posY) {
					// hit top of tile
					contactNormals[n][1] = -(1 << 12);
					normalY[n] = s.top;

				}// end if BallPhysics is above tile
				else { // hit bottom of tile
					contactNormals[n][1] = (1 << 12);
					normalY[n] = s.bottom;
				}// end else BallPhysics is below tile

				contactNormals[n][0] = 0;
				normalX[n] = posX;
			}

		}

		n++;

		return true;

	}// end collideRect()

	private final boolean collideCircle(Sprite s) {

		// paddle hit already handled this frame
		if (n < 0) {
			return false;
		}

		// can't collide if not moving
		if (speed <= 0 && (flags & 0x4000) == 0) {
			return false;
		}

		// keep at most six contacts
		if (n >= 6) {
			n = (int) 5;
		}

		// The other sprite's radius is half its smaller dimension.
		int r1 = width >> 1; // ball radius
		int r2 = s.width;

		if (s.width != s.height) {
			r2 = s.width;

			if (s.width > s.height) {
				r2 = s.height;
			}

		}

		r2 >>= 1; // other radius
		long reach = r1 + r2;

		contactNormals[n][0] = posX - s.posX;
		contactNormals[n][1] = posY - s.posY;

		long lensq = (long) contactNormals[n][0] * contactNormals[n][0] + (long) contactNormals[n][1] * contactNormals[n][1];

		// Exact touching does not count as a hit.
		if (lensq >= reach * reach) {
			return false;
		}

		RICApp.normalizeVector(contactNormals[n], contactNormals[n]);

		// Contact point on the other sprite's edge along the normal, used later to average the
		// bounce anchor.
		normalX[n] = s.posX + (int) ((long) contactNormals[n][0] * (s.width >> 1) >> 12);
		normalY[n] = s.posY + (int) ((long) contactNormals[n][1] * (s.height >> 1) >> 12);

		n++;

		return true;

	}// end collideCircle()

	private final boolean launchFromPad(Sprite s) {

		// Only a ball moving downward can be launched, so a ball leaving the paddle is not caught
		// twice.
		if (speed <= 0 || velocity[1] <= 0) {
			return false;
		}

		// ball already below the paddle
		if (posY > s.bottom) {
			// invert direction
			velocity[0] = -velocity[0];
			return false;
		}

		// default normal points straight up
		p[0] = 0;
		p[1] = -(1 << 12);

		anchorX = posX;
		anchorY = s.top;

		// every third paddle state bounces off rounded ends
		if (s.state % 3 == 0) {

			int cx = 0, cy = 0;
			// left end of paddle
			if (posX < s.left + (8 << 12)) {
				cx = s.left + 79872;
				cy = s.top + 88064;
			}
			// right end of paddle
			else if (posX > s.right - (8 << 12)) {
				cx = s.left + 67584;
				cy = s.top + 88064;
			}

			// cy stays 0 when the ball is over neither end.
			if (cy != 0) {
				// vector from end center to ball center
				long dx = posX - cx;
				long dy = posY - cy;
				long r = (width >> 1) + 100352;
				long len = dx * dx + dy * dy;

				// check if ball touches the rounded end
				if (len >= r * r) {
					return false;
				}

				p[0] = (int) dx;
				p[1] = (int) dy;

				RICApp.normalizeVector(p, p);
				anchorX = cx + (int) (p[0] * 100352L >> 12);
				anchorY = cy + (int) (p[1] * 100352L >> 12);

			}// end if cy not zero
		}

		((GameScreen) screen).holdSprite(this);
		// launchAt replaces velocity with a unit vector, so p only positions the ball against the
		// paddle.
		launchAt(s);

		// place ball tangent to paddle
		setPosition(
				anchorX + (int) ((long) p[0] * (width >> 1) >> 12),
				anchorY + (int) ((long) p[1] * (height >> 1) >> 12),
				depth
			);

		if (speed > 0) {
			adjustAngle(false);
		}

		// Blocks tile contacts for the rest of this frame.
		n = -1;
		return true;

	}// end launchFromPad()

	private void adjustAngle(boolean keepPaddleAngle) {

		GameScreen gs = (GameScreen) screen;

		if (keepPaddleAngle) {

			// Wall bounces get a random turn on about one call in eight, when the low three bits
			// equal 3.
			if ((RICApp.instance.nextRandom() & 7) == 3) {
				int ra = RICApp.instance.nextRandom() % 40960;
				turn(RICApp.fixedToRadians(ra));
			}

		}

		// nudge the ball when it keeps moving almost horizontally
		if (-714 <= velocity[1] && velocity[1] <= 714) {

			if (startTime == 0) {
				startTime = (int) elapsed;
			}

			int angleTime = 2000;
			int angleFun = 571;

			// Near the bottom of the view the ball waits four times longer (8000) and turns a
			// quarter as much (142).
			if (posY > gs.viewBottom - 143360) {
				angleTime = (int) (2000 << 2);
				angleFun = (int) (571 >> 2);
			}

			if ((elapsed - (int)startTime) > angleTime) {
				if (velocity[0] > 0) {
					if (velocity[1] < 0) {
						turn(-angleFun);
					}// end if BallPhysics is moving right and up
					else {
						turn(angleFun);
					}// end else BallPhysics is moving right and down

				}// end if BallPhysics is moving right
				else {
					if (velocity[1] < 0) {
						turn(angleFun);
					}// end if BallPhysics is moving left and up
					else {
						turn(-angleFun);
					}// end if BallPhysics is moving left and down
				}// end else BallPhysics is moving left

			}// end if too long has passed

		}// end if moving almost horizontally
		else {
			startTime = 0;
		}

		if ((flags & 0x2000) != 0) {
			speed += gs.speedScale;
			if (speed > gs.maxSpeed) {
				speed = gs.maxSpeed;
			}
		}

		// The paddle can be hit again only after some other bounce clears this.
		justBounced = false;

	}// end adjustAngle()

	private int computeDeflection(Sprite s) {

		// left - center = negative, center - left = positive
		int xOffset = posX - s.posX;

		// theta runs from about -3217 to 3217 (±π/4) across the paddle. Example: width 32768 with
		// offset 16384 gives 3217. The int product stays in range only while |xOffset| is below
		// about 333,000.
		int theta = xOffset * (int) 6434 / s.width;

		// Paddle states without rounded ends deflect only three quarters as much.
		if (s.state % 3 != 0) {
			theta = theta * 3;
			theta >>= 2;
		}

		return theta;
	}

	public final int launchAt(Sprite s) {

		int theta = computeDeflection(s);
		velocity[0] = 0;
		velocity[1] = -(1 << 12);
		RICApp.rotateVector(velocity, theta);

		return theta;

	}// end launchAt()

	public final void resetHook() {
		setState(0);

		if (hook != null) {
			hook.flags |= 1;
			hook = null;
		}

		// The effect spawned by releaseHook is three times the ball's size.
		xf = (int) (width * 3);
		yf = (int) (height * 3);

		driftX = 0;
		driftY = 0;
	}// end resetHook()


	public final void raiseFrame() {
		// Only an even state steps to the next odd one. lowerFrame keeps the parity and moves to 2
		// or 3.
		if ((state & 1) == 0) {
			setState(state + 1);
		}
	}

	public final void lowerFrame() {
		if ((state & 1) == 0) {
			setState((int) 2);
		} else {
			setState((int) 3);
		}
	}// end lowerFrame()

	public final void spawnHook() {

		if (hook == null) {
			// The pool may be empty, and then the ball stays without a hook.
			hook = ((GameScreen)screen).takeFromPool(4103, -1);

			if (hook != null) {
				screen.addChild(hook);
				hook.setState(0);
				hook.setPosition(posX, posY, 1024000);
			}
		}// end if hook is null

	}// end spawnHook()

	public final boolean releaseHook() {

		boolean fired = false;

		if (hook != null) {
			// Only a hook in state 0 fires, and only then is the effect spawned.
			switch (hook.state) {
				case 0:
					hook.setState(1);
					fired = true;
					break;
			}// end switch hook state

		}// end if hook can be shot

		if (fired) {
			((GameScreen)screen).spawnEffect(posX, posY, xf, yf);
		}

		return fired;

	}// end releaseHook()

	private void retractHook() {
		if (hook != null) {
			switch (hook.state) {
				case 1:
					hook.setState(0);
					break;
			}
		}// end if hook can be reset

	}// end retractHook()


	public final void copyFrom(BallPhysics ball) {

		velocity[0] = ball.velocity[0];
		velocity[1] = ball.velocity[1];
		setState(ball.state);

		if (ball.hook != null) {

			if (hook == null) {
				hook = ((GameScreen)screen).takeFromPool(4103, -1);
			}

			if (hook != null) {
				screen.addChild(hook);
				hook.setState(ball.hook.state);
				// A hook copied in state 1 is put back to state 0.
				retractHook();
			}
		}

	}// end copyFrom()

	public final boolean isAttached() {
		return (state != 0 || hook != null);
	}// end isAttached()

	public final void update(int dt) {

		elapsed += dt;
		GameScreen gs = ((GameScreen) screen);

		if (state == 0) {
			flags &= ~0x20;
		}

		super.update(dt);

		// State 6 follows the summed offsets of the chain and skips the wall checks.
		if (state == 6) {

			// next is singly linked
			for (Sprite nextBall = next; nextBall != null; nextBall = nextBall.next) {
				offsetX += nextBall.offsetX;
				offsetY += nextBall.offsetY;
			}

			setPosition(posX + offsetX, posY + offsetY, depth);
			elapsed = 0;
			return;
		}

		hitFlags = 0;
		int r = (width >> 1);

		// ball missed paddle?
		if (posY > gs.viewBottom + height) {

			// delete ball
			flags |= 1;

			if (hook != null) {
				hook.flags |= 1;
				hook = null;
			}

			flags &= ~0x2000;
		}// end if BallPhysics missed paddle and is below screen
		else if (speed > 0) {

			// BallPhysics hits top of screen
			if (posY < gs.viewTop + r && velocity[1] < 0) {

				hitFlags |= 4;

				// make sure BallPhysics moves down
				if (velocity[1] < 0) {
					velocity[1] = -velocity[1];
				}

				// Pushed an eighth of a unit inside the wall. prevX/prevY are reset so the side
				// tests in collideRect do not treat the ball as coming from outside.
				setPosition(posX, gs.viewTop + r + (1 << 12) / 8, depth);

				// oops, teleported the ball
				if (prevY < gs.viewTop + r) {
					prevY = posY;
				}

				adjustAngle(true);

			}// end if BallPhysics hit the top of the screen

			// BallPhysics hits left of screen
			if (posX < gs.viewLeft + r && velocity[0] < 0) {

				hitFlags |= 1;

				// make sure BallPhysics moves to the right
				if (velocity[0] < 0) {
					velocity[0] = -velocity[0];
				}

				setPosition(gs.viewLeft + r + (1 << 12) / 8, posY, depth);

				// oops, teleported the ball
				if (prevX < gs.viewLeft + r) {
					prevX = posX;
				}

				adjustAngle(true);

			}// end if BallPhysics hit the left of the screen

			// BallPhysics hits right of screen
			if (posX > gs.viewRight - r && velocity[0] > 0) {

				hitFlags |= 2;

				// make sure ball moves to the left
				if (velocity[0] > 0) {
					velocity[0] = -velocity[0];
				}

				setPosition(gs.viewRight - r - (1 << 12) / 8, posY, depth);

				if (prevX > gs.viewRight - r) {
					prevX = posX;
				}

				adjustAngle(true);

			}// end if BallPhysics hit the right of the screen

			// BallPhysics hits bottom of screen
			if (posY > gs.scrollOffset - r && velocity[1] > 0) {

				// make sure to bounce BallPhysics up
				if (velocity[1] > 0) {
					velocity[1] = -velocity[1];
				}

				setPosition(posX, gs.scrollOffset - r - (1 << 12) / 8, depth);

				if (prevY > gs.scrollOffset - r) {
					prevY = posY;
				}

				adjustAngle(true);

				if ((flags & 0x2000) != 0) {

					gs.updateQuake();

					RICApp.instance.playSound(3);
				}
			}// end if BallPhysics hit the bottom of the screen

		}// end else if BallPhysics is moving

		if (hook != null) {
			hook.setPosition(posX, posY, 1024000);
		}

	}// end update()

	public final boolean collidesWith(Sprite s) {

		boolean collided = false;

		if ((s.category & 1) != 0) {

			if (super.collidesWith(s)) {

				Walker tile = (Walker) s;

				if ((tile.flags & 0x400) != 0) {
					collided = collideCircle(tile);
				} else {
					collided = collideRect(tile);
				}

				if (collided) {
					if ((flags & 0x2000) != 0) {

						int hitPower = limits[state];

						switch (state) {

							case 2:
							case 3:
								break;

							default:

								// Tiles in state 3 take no hit from above, and tiles in state 4
								// take none from below. Ball states 2 and 3 skip this rule.
								if (tile.state == 3 && posY <= tile.posY
										|| tile.state == 4 && posY >= tile.posY) {
									hitPower = 0;
								}
								break;

						}// end switch ball state

						// States 2 and 3 carry -1, so those balls never reset a tile.
						if ((flags & 0x4000) != 0 && hitPower >= 0) {
							tile.reset();
						} else {
							tile.advance(hitPower);
						}

					}

				} // end if BallPhysics hit tile
			}// end if item is close

		}
		else if ((s.category & 2) != 0) {

			if (!justBounced && super.collidesWith(s)) {

				if (launchFromPad(s)) {

					retractHook();

					// The first paddle hit activates the ball (0x2000) and clears its hook.
					if ((flags & 0x2000) == 0) {
						flags |= 0x2000;
						resetHook();
					}

					justBounced = true;
					collided = true;

				}// end if BallPhysics launches at paddle
			}// end if hit paddle

		} else if ((s.category & 0x40) != 0) {

			if ((flags & 0x2000) != 0) {

				int otherLeft = s.left, otherRight = s.right, otherTop = s.top, otherBottom = s.bottom;

				// overlapping by more than one unit on both axes
				collided = right > otherLeft + (1 << 12)
					&& otherRight - (1 << 12) > left
					&& bottom > otherTop + (1 << 12)
					&& otherBottom - (1 << 12) > top;

				if (collided) {

					s.flags |= 1;

					GameScreen gs = ((GameScreen) screen);
					gs.onTargetHit();

				}// end if creature was hit
			}
		}

		else if ((s.category & 0x100) != 0) {

			if (super.collidesWith(s)) {

				BallPhysics ball = (BallPhysics) s;
				collided = collideCircle(ball);

				if (collided) {

					if ((flags & 0x2000) != 0) {

						// collideCircle has already incremented n.
						int last = n - 1;

						ball.setPosition(ball.posX, ball.posY, depth);
						// Category 0 stops the struck ball from colliding with balls again. It
						// takes this ball's speed and moves off opposite to this ball's normal.
						ball.category = 0;
						ball.flags |= 0x2008;
						ball.speed = speed;

						ball.next = null;
						ball.resetHook();

						if (RICApp.instance.getDifficulty() >= 3) {
							ball.raiseFrame();
						}

						// send the other ball away along the contact normal
						ball.velocity[0] = -contactNormals[last][0];
						ball.velocity[1] = -contactNormals[last][1];
					}

				}
			}// end if BallPhysics is close enough to other BallPhysics

		}// end if item was Ball

		return collided;

	}// end collide()

	public final boolean handleEvent(Sprite s, int id, Object data, int val) {

		switch (id) {

			case 101:

				if(s != null) {

					// n is -1 after a paddle bounce and 0 with no contacts, so neither bounces
					// here.
					if(n > 0) {

						anchorX = normalX[0];
						anchorY = normalY[0];

						if(n > 1) {
							for(int i = 1; i < n; i++) {
								anchorX += normalX[i];
								anchorY += normalY[i];
							}
							anchorX /= n;
							anchorY /= n;
						}

						// bounce off the walls hit this frame,
						// else off the averaged contact normal
						if(hitFlags != 0) {

							// The wall already reversed one axis, so the tile bounce reverses the
							// other one.
							if((hitFlags & 3) != 0) {

								if(velocity[1] < 0) {
									p[1] = (1 << 12);
								} else {
									p[1] = -(1 << 12);
								}

								p[0] = 0;

							} else {

								if(velocity[0] < 0) {
									p[0] = (1 << 12);
								} else {
									p[0] = -(1 << 12);
								}

								p[1] = 0;

							}

						}

						else {

							p[0] = contactNormals[0][0];
							p[1] = contactNormals[0][1];

							if(n > 1) {
								for(int i = 1; i < n; i++) {
									p[0] += contactNormals[i][0];
									p[1] += contactNormals[i][1];
								}
							RICApp.normalizeVector(p, p);
							}

						}

						applyBounce();

					}// end if collision

					n = 0;
					// The next event 101 with no sprite rescales velocity to unit length once.
					normalizePending = true;

				}// end if s exists
				else {
					if(normalizePending) {

						RICApp.normalizeVector(velocity, velocity);
						normalizePending = false;

					}
				}
				break;
		}// end switch id

		return super.handleEvent(s, id, data, val);

	}// end handleEvent()

}// end class BallPhysics
