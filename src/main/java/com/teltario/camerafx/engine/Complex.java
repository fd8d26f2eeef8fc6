/*
 * Float complex arithmetic in two styles: instance methods that return a new Complex, and static
 * methods that write into caller-supplied objects to avoid allocation. The power functions compute
 * a^b as exp(b·Ln(a)). Ln rewrites its argument in place as a logarithm, cheng multiplies into a
 * third object, and the result is rebuilt from polar form. CPow and CPow2 keep their scratch
 * values in separate static pairs, so neither overwrites the other's temporaries. cPow takes its
 * scratch objects from the caller.
 */
package com.teltario.camerafx.engine;

/**
 * Complex number arithmetic in float precision.
 */
public class Complex {

	/**
	 * These shared constants have public mutable fields, so any write to them changes the value
	 * for every user.
	 */
	public static final Complex ZERO_C = new Complex(0, 0);
	public static final Complex ONE_C = new Complex(1, 0);
	public static final Complex I_C = new Complex(0, 1);
	
	// Shared scratch values for CPow and CPow2
	private static Complex sTempA = new Complex();
	private static Complex sTempB = new Complex();
	private static Complex sTempA2 = new Complex();
	private static Complex sTempB2 = new Complex();
	
	public float re, im;

	public Complex() {
	}

	public Complex(final float x) {
		this.re = x;
	}

	public Complex(final float x, final float y) {
		this.re = x;
		this.im = y;
	}

	public Complex(Complex c) {
		copy(c);
	}

	/**
	 * Equals comparison.
	 * @return {@code true} if equal
	 */
	public boolean equals(Object obj) {
		// Exact float comparison; a null or non-Complex argument throws inside the try, and the
		// method then returns false. NaN parts never compare equal.
		boolean ret = false;
		try {
			Complex c = (Complex) obj;
			if ((c.re == re) && (c.im == im)) {
				ret = true;
			}
		} catch (Exception nullExcept) {
		}
		return ret;
	}

	public Complex conj() {
		return new Complex(re, -im);
	}

	/**
	 * @param r Modulus
	 * @param theta Argument in radians
	 * @return Complex number built from polar coordinates.
	 */
	public static Complex polar(float r, float theta) {
		return new Complex((float) Math.cos(theta) * r,
				(float) Math.sin(theta) * r);
	}

	/**
	 * A null source sets zero, so new Complex(null) yields 0 + 0i.
	 */
	public void copy(Complex c) {
		if (c == null) {
			im = 0;
			re = 0;
			return;
		}
		re = c.re;
		im = c.im;
	}

	public Complex plus(Complex c) {
		return new Complex(re + c.re, im + c.im);
	}

	public Complex minus(Complex c) {
		return new Complex(re - c.re, im - c.im);
	}

	public Complex times(Complex c) {
		return new Complex(
				re * c.re - im * c.im,
				re * c.im + im * c.re);
	}
	
	/**
	 * result must be a different object from a and b, because result.re is overwritten before
	 * result.im reads the old values.
	 */
	public static void times(Complex a, Complex b, Complex result){
		result.re = a.re * b.re - a.im * b.im;
		result.im = a.re * b.im + a.im * b.re;
	}

	/**
	 * Multiplies by the conjugate of c over |c|^2. For example, (1+2i)/(1+i) has denominator 2 and
	 * gives (1.5, 0.5). A zero divisor yields NaN in both parts.
	 */
	public Complex dividedBy(Complex c) {
		float denominator = c.re * c.re + c.im * c.im;
		if (denominator == 0) {
			return new Complex(Float.NaN, Float.NaN);
		} else
			return new Complex(
					(re * c.re + im * c.im) / denominator,
					(im * c.re - re * c.im) / denominator);
	}

	/**
	 * Same formula as the returning version; result must not be this, because result.re is written
	 * before result.im reads re.
	 */
	public void dividedBy(Complex c, Complex result) {
		float denominator = c.re * c.re + c.im * c.im;
		if (denominator == 0) {
			result.re = Float.NaN;
			result.im = Float.NaN;
		} else {
			result.re = (re * c.re + im * c.im) / denominator;
			result.im = (im * c.re - re * c.im) / denominator;
		}
	}

	public Complex times(float x) {
		return new Complex(re * x, im * x);
	}

	public Complex plus(float x) {
		return new Complex(re + x, im);
	}

	public Complex minus(float x) {
		return new Complex(re - x, im);
	}

	/**
	 * No zero check here; dividing by 0 follows float rules and gives infinities or NaN.
	 */
	public Complex dividedBy(float x) {
		return new Complex(re / x, im / x);
	}
	
	public static void dividedBy(float x, Complex result) {
		result.re = result.re / x;
		result.im = result.im / x;
	}
	
	public static void dividedBy(float x, Complex src, Complex des) {
		des.re = src.re / x;
		des.im = src.im / x;
	}

	/**
	 * @return {@code real * real + imag * imag}
	 */
	public float abs2() {
		return re * re + im * im;
	}

	/**
	 * @return {@code sqrt (real * real + imag * imag)}
	 */
	public float r() {
		return (float) Math.sqrt(re * re + im * im);
	}
	
	/**
	 * @return {@code (real * real + imag * imag)}
	 */
	public float r2(){
		return re * re + im * im;
	}

	/**
	 * @return atan2 (imag, real), adjusted to the range
	 * {@code -pi <= theta <= pi}
	 */
	public float theta() {
		// atan2 gives a value in [-π, π], with the sign of im choosing the half-plane.
		return (float) Math.atan2(im, re);
	}

	/**
	 * @return Complex value = cos(imag) + I*sin(imag) multiplied by 
	 * {@code exp(real)}
	 */
	public Complex exponential() {
		float r = (float) Math.exp(re);
		return new Complex((float) Math.cos(im) * r, (float) Math.sin(im) * r);
	}

	/**
	 * Reciprocal value.
	 * @return {@code 1.0 / this}
	 */
	public Complex inverse() {
		// With zero input both divisions are 0/0, giving NaN.
		float abs2 = re * re + im * im;
		return new Complex(re / abs2, -im / abs2);
	}

	public Complex log() {
		float modulus = (float) Math.sqrt(re * re + im * im);
		float arg = (float) Math.atan2(im, re);
		return new Complex((float) Math.log(modulus), arg);
	}

	/**
	 * Shifts the imaginary part of the principal log by the multiple of 2π that brings it closest
	 * to previous.im. Example: log gives im -3.0 and previous.im is 3.2; (-6.2)/2π ≈ -0.99 and
	 * floor(-0.49) = -1, so 2π is added and im becomes about 3.28.
	 */
	public Complex logNearer(Complex previous) {
		Complex ret = new Complex(log());
		double twoPI = 2 * Math.PI;
		float diff = (float) ((ret.im - previous.im) / twoPI);
		diff = (float) (Math.floor(diff + 0.5) * twoPI);
		ret.im = ret.im - diff;
		return ret;
	}

	public float sinh(float x) {
		return (float) ((Math.exp(x) - Math.exp(-x)) / 2.0);
	}

	public float cosh(float x) {
		return (float) ((Math.exp(x) + Math.exp(-x)) / 2.0);
	}
	
	/**
	 * Uses sin(a+bi) = sin a·cosh b + i·cos a·sinh b.
	 */
	public Complex sine() {
		Complex z = new Complex(0, 0);
		float a,b;

		a = re;
		b = im;
		z.re = (float) (Math.sin(a) * cosh(b));
		z.im = (float) (Math.cos(a) * sinh(b));
		return z;
	}


	/**
	 * Principal power exp(x·log z), with the argument taken from atan2 in [-π, π].
	 */
	public Complex power(final float x) {
		float modulus = (float) Math.sqrt(re * re + im * im);
		float arg = (float) Math.atan2(im, re);
		float log_re = (float) Math.log(modulus);
		float log_im = arg;
		float x_log_re = x * log_re;
		float x_log_im = x * log_im;
		float modulus_ans = (float) Math.exp(x_log_re);
		return new Complex((float) Math.cos(x_log_im) * modulus_ans,
				(float) Math.sin(x_log_im) * modulus_ans);
	}

	/**
	 * i = 0 gives 1, i = 1 returns the value unchanged, and a negative i returns the reciprocal of
	 * the |i|-th root. The angle is moved into [0, 2π) before dividing. So for -i with i = 2, -π/2
	 * becomes 3π/2, which halves to 3π/4 and gives about (-0.707, 0.707).
	 */
	public Complex integerRoot(int i) {
		boolean inverse = false;
		float a, b;
		if (i < 0) {
			inverse = true;
			i = -i;
		}
		if (i == 0) {
			a = 1;
			b = 0;
		} else if (i == 1) {
			a = re;
			b = im;
		} else {
			float radius = r();
			float angle = theta();
			if (angle < 0) {
				angle = (float) ((2 * Math.PI) + angle); // normalize
			}
			radius = (float) Math.pow(radius, 1.0 / i);
			angle /= (float) i;
			a = (float) (radius * Math.cos(angle));
			b = (float) (radius * Math.sin(angle));
		}
		if (inverse) {
			float denom = a * a + b * b;
			a /= denom;
			b = -b / denom;
		}
		return new Complex(a, b);
	}
	
	/**
	 * Of the two square roots, keeps the one whose dot product with previous is non-negative, so a
	 * sequence of roots does not flip sign between steps.
	 */
	public Complex squareRootNearer(Complex previous) {
		Complex ret;
		ret = integerRoot(2);
		if (ret.re * previous.re + ret.im * previous.im < 0) {
			ret.re = -ret.re;
			ret.im = -ret.im;
		}
		return new Complex(ret.re, ret.im);
	}
	
	/**
	 * Maps the point onto the unit sphere as (2x, 2y, r²-1)/(r²+1); 0 goes to (0, 0, -1) and 1
	 * goes to (1, 0, 0).
	 */
	public float[] stereographicProjection() {
		float[] projPoint = new float[3];

		float rsquare = re * re + im * im;
		float rsquarePlusOne = rsquare + 1;

		projPoint[0] = re * 2 / rsquarePlusOne;
		projPoint[1] = im * 2 / rsquarePlusOne;
		projPoint[2] = (rsquare - 1) / rsquarePlusOne;

		return projPoint;
	}
	
	/**
	 * Same product as the static times; c must differ from a and b, since c.re is written before
	 * c.im is computed.
	 */
	public static void cheng(Complex a, Complex b, Complex c) {

	    c.re = a.re * b.re - a.im * b.im;

	    c.im = a.re * b.im + a.im * b.re;

    }

    /**
     * Replaces a with its logarithm in place. The angle is built case by case from atan, so it
     * lies in [-π/2, 3π/2) rather than the atan2 range; for -1-i it is atan(1)+π = 5π/4. A zero
     * value is left unchanged.
     */
    public static void Ln(Complex a) {
        float sita;
        float Pi = (float) Math.PI;

        //计算极坐标的 R。
        float r = a.r();

        if (r != 0)
        {
            if (a.im == 0)
            {
                if (a.re >= 0)
                {
                    sita = 0;
                }
                else
                {
                    sita = Pi;
                }
            }
            else if (a.re == 0)
            {
                if (a.im > 0)
                {
                    sita = Pi / 2;
                }
                else
                {
                    sita = -Pi / 2;
                }
            }
            else
            {
                if (a.re > 0)
                {
                    sita = (float) Math.atan(a.im/a.re);
                }
                else
                {
                    sita = (float) (Math.atan(a.im / a.re) + Pi);
                }
            }

            a.re = (float) (Math.log(r));

            a.im = sita;
        }

    }
	
	/**
	 * Both scratch objects, re and im, are overwritten. With a zero base Ln leaves 0, the product
	 * is 0, and c comes out as 1.
	 */
	public static void cPow(Complex a, Complex b, Complex c, Complex re, Complex im) {

        re.re = a.re; re.im = a.im;

        im.re = 0; im.im = 0;

        Ln(re);

        cheng(re, b, im);

        c.re = (float) (Math.exp(im.re) * Math.cos(im.im));

        c.im = (float) (Math.exp(im.re) * Math.sin(im.im));

    }
	
	/**
	 * The static scratch pair is shared by every CPow call, so calls must not overlap across
	 * threads.
	 */
	public static void CPow(Complex a, Complex b, Complex c) {
			sTempA.re = a.re;
			sTempA.im = a.im;
			sTempB.re = 0;
			sTempB.im = 0;
			Ln(sTempA);
			cheng(sTempA, b, sTempB);
			c.re = (float) (Math.exp(sTempB.re) * Math.cos(sTempB.im));
			c.im = (float) (Math.exp(sTempB.re) * Math.sin(sTempB.im));
	}
	
	/**
	 * Same steps as CPow on its own static pair, so the two methods never write each other's
	 * temporaries.
	 */
	public static void CPow2(Complex a, Complex b, Complex c) {
		sTempA2.re = a.re;
		sTempA2.im = a.im;
		sTempB2.re = 0;
		sTempB2.im = 0;
		Ln(sTempA2);
		cheng(sTempA2, b, sTempB2);
		c.re = (float) (Math.exp(sTempB2.re) * Math.cos(sTempB2.im));
		c.im = (float) (Math.exp(sTempB2.re) * Math.sin(sTempB2.im));
	}
	
	
}
